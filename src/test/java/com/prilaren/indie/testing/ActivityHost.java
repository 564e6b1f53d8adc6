/*
 * Keeps a stack of ActivityControllers for this app's activities, with the top one last. launch
 * puts the first screen on it, and step is called repeatedly to serve one pending event at a time:
 * a start requested by the top activity first, otherwise the highest activity that is finishing.
 * start, finish, bringBack and destroy drive the lifecycle calls in the platform's order. started,
 * external and stack are static and keep growing across calls until reset clears all three.
 */
package com.prilaren.indie.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity manager's part of the host, which Robolectric does not play: an activity that a
 * screen starts is created and resumed over it (the one below paused and stopped), a finished one
 * is destroyed and the one below is resumed; a result goes to the activity that asked for it, wherever
 * the finished one stood, before that caller resumes; FLAG_ACTIVITY_CLEAR_TOP clears
 * what stands above an existing instance. Intents for other apps (a chooser, a store or web page)
 * are kept in {@link #external}. Runs on the main thread.
 */
final class ActivityHost {

    /**
     * One stacked activity: who started it for a result, the request code (-1 when started
     * plainly), results queued for it, and whether it was stopped.
     */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;
        /**
         * Results queued while this entry is behind others. bringBack runs them before resuming
         * it.
         */
        final List<Runnable> results = new ArrayList<>();
        /**
         * Tracks whether this entry was already stopped, so returning to it calls restart and
         * removing it skips another pause and stop.
         */
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * started gets each intent step serves from the top activity, in order; external gets only
     * those that do not resolve to a class in this app.
     */
    static final List<Intent> started = new ArrayList<>();
    static final List<Intent> external = new ArrayList<>();
    private static final List<Entry> stack = new ArrayList<>();

    private ActivityHost() {
    }

    static void reset() {
        stack.clear();
        started.clear();
        external.clear();
    }

    static Activity launch(Intent intent) {
        // No caller and request code -1, so finishing this first screen delivers no result.
        return start(intent, null, -1);
    }

    static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Serves one pending start or finish; false when there is none. */
    static boolean step() {
        Activity top = top();
        if (top != null) {
            // Only the top activity's requested starts are served, and each call consumes one. A
            // request with no class in this app goes to external and returns null without changing
            // the stack.
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                started.add(next.intent);
                start(next.intent, top, next.requestCode);
                return true;
            }
        }
        // Scans from the top down, so the highest finishing entry is handled first, and only one
        // per call.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).controller.get().isFinishing()) {
                finish(i);
                return true;
            }
        }
        return false;
    }

    private static Activity start(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> cls = activityClass(intent);
        if (cls == null) {
            external.add(intent);
            return null;
        }
        // With CLEAR_TOP and an existing instance at i, everything above it is destroyed. With
        // SINGLE_TOP as well, that instance gets the new intent and comes back. Otherwise it is
        // destroyed too and a fresh one is built. Example: for stack A B C, starting A with
        // CLEAR_TOP only destroys C, B and A, then creates a new A.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // Walks from the top down, so the highest instance of the class is the one kept or
            // replaced.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().getClass() == cls) {
                    while (stack.size() > i + 1) {
                        destroy(stack.size() - 1);
                    }
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        Entry entry = stack.get(i);
                        entry.controller.newIntent(intent);
                        bringBack(entry);
                        return entry.controller.get();
                    }
                    destroy(i);
                    break;
                }
            }
        }
        // Follows the platform order: the activity below is paused, the new one is created and
        // resumed, and only then is the one below stopped.
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.stopped) {
            below.controller.pause();
        }
        Entry entry = new Entry(Robolectric.buildActivity(cls, intent), caller, requestCode);
        stack.add(entry);
        // setup takes the new activity through create, start and resume; window focus is given as
        // well.
        entry.controller.setup().windowFocusChanged(true);
        if (below != null && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
        return entry.controller.get();
    }

    private static void finish(int index) {
        Entry entry = stack.get(index);
        // Whether the entry was on top must be known before destroy removes it from the stack.
        boolean wasTop = index == stack.size() - 1;
        if (!entry.stopped) {
            entry.controller.pause();
        }
        // The result code and data are read from the finishing activity now, while it still
        // exists. They are delivered only when the caller next comes back. If the caller is no
        // longer on the stack, the result is dropped.
        if (entry.requestCode >= 0) {
            for (Entry waiting : stack) {
                if (waiting.controller.get() == entry.caller) {
                    ShadowActivity shadow = shadowOf(entry.controller.get());
                    int resultCode = shadow.getResultCode();
                    Intent data = shadow.getResultIntent();
                    waiting.results.add(() -> shadowOf(waiting.controller.get())
                            .callOnActivityResult(entry.requestCode, resultCode, data));
                }
            }
        }
        // Only a finishing top entry brings the one below back. An entry finishing lower down
        // leaves the top resumed, and its result waits in the caller's queue.
        if (wasTop && index > 0) {
            bringBack(stack.get(index - 1));
        }
        destroy(index);
    }

    private static void bringBack(Entry entry) {
        // Only a stopped entry needs restart before resume; one that was merely paused goes
        // straight to resume.
        if (entry.stopped) {
            entry.controller.restart();
            entry.stopped = false;
        }
        // Queued results run in order before resume, matching the platform, where onActivityResult
        // comes before onResume.
        while (!entry.results.isEmpty()) {
            entry.results.remove(0).run();
        }
        entry.controller.resume().windowFocusChanged(true);
    }

    private static void destroy(int index) {
        Entry entry = stack.remove(index);
        if (!entry.stopped) {
            entry.controller.pause().stop();
        }
        entry.controller.destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(AppDriver.context().getPackageManager());
        }
        if (component == null || !component.getPackageName().equals(AppDriver.context().getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
