/*
 * Installs two layers that keep the app alive through crashes judged harmless, with the same
 * message test behind both. One layer runs a nested loop on the main thread, and the other wraps
 * the existing default uncaught exception handler. A crash counts as harmless when its message
 * contains a fragment from the remote config list or one of several fixed fragments, some tied to
 * an exception type. Each such match logs an analytics event. Anything else goes on to the
 * previous handler.
 */
package com.prilaren.indie.util;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.prilaren.crash.CrashDebugger;
import com.prilaren.indie.bean.IgnoreBug;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.utils.AppContext;

import org.xmlpull.v1.XmlPullParserException;

public class CrashHandler {

    /**
     * Swallows known harmless crashes on the main looper and in the default uncaught exception handler.
     * Other crashes, and ANRs, are recorded by CrashDebugger.
     */
    public static void install() {
        CrashDebugger.init(AppContext.context);
        installMainLooperGuard();
        installDefaultHandler();
    }

    public static void installMainLooperGuard() {
        try {
            // The guard takes effect only once the main looper reaches this posted task. Crashes
            // raised before then reach the default handler.
            new Handler(Looper.getMainLooper()).post(
                    () -> loopMainLooper()
            );
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Runs the main looper's loop from inside one of its own messages. An Exception thrown by any
     * later message escapes loop() into this catch. A harmless one is swallowed and the loop
     * starts again, while others are rethrown. Errors are not caught here.
     */
    private static void loopMainLooper() {
        while (true) {
            try {
                Looper.loop();
            } catch (Exception e) {
                e.printStackTrace();
                if (!isIgnorableBug(e)) {
                    throw e;
                }
            }
        }
    }

    public static void installDefaultHandler() {
        // The handler present at install time is captured before being replaced, so the new
        // handler can pass crashes on to it.
        Thread.UncaughtExceptionHandler systemDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                (thread, throwable) -> handleUncaught(systemDefaultHandler, thread, throwable)
        );
    }

    private static void handleUncaught(Thread.UncaughtExceptionHandler systemDefaultHandler,
                                       Thread thread, Throwable throwable) {
        // A harmless crash on any thread returns without calling the previous handler, so the
        // process is not killed. The thread that threw still ends.
        if (isIgnorableBug(throwable)) {
            throwable.printStackTrace();
            return;
        }

        // When no handler existed before install, a non-ignorable crash is not passed anywhere.
        if (systemDefaultHandler != null) {
            systemDefaultHandler.uncaughtException(thread, throwable);
        }
    }


    private static boolean isIgnorableBug(Throwable throwable) {
        // TextUtils.isEmpty is true for both null and "", so a crash with no message is never
        // ignored. This check also runs before the stack-frame test further down.
        if (TextUtils.isEmpty(throwable.getMessage())) {
            return false;
        }

        // remote config
        IgnoreBug ignoreBug = RemoteConfigManager.getInstance().getIgnoreBug();
        // Remote fragments are checked before the fixed ones, so a message matching both is logged
        // with the remote-config label.
        if (ignoreBug != null) {
            if (ignoreBug.bugs != null) {
                for (String messageSegment : ignoreBug.bugs) {
                    // Plain substring match. For example, a message "Unable to add window -- is
                    // your activity running?" matches the fixed fragment "is your activity
                    // running?" further down.
                    if (throwable.getMessage().contains(messageSegment)) {
                        AnalyticsHelper.logEventWithParam("bug捕获统计", throwable.getMessage(), "1.9.7");
                        return true;
                    }
                }
            }
        }

        if (throwable.getMessage().contains("RecyclerView$SavedState")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", throwable.getMessage(), "1.9.6");
            return true;
        }

        if (throwable.getMessage().contains("String.intern()")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", throwable.getMessage(), "1.9.6");
            return true;
        }

        if (throwable.getMessage().contains("Using WebView from more than one process at once with the same data directory")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", throwable.getMessage(), "1.9.6");
            return true;
        }

        if (throwable.getMessage().contains("can't deliver broadcast")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", throwable.getMessage(), "1.9.6");
            return true;
        }

        if (throwable.getMessage().contains("is your activity running?")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", throwable.getMessage(), "1.9.6");
            return true;
        }

        if (throwable.getMessage().contains("discontinuity in the X axis")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", throwable.getMessage(), "1.9.6");
            return true;
        }

        if (throwable.getMessage().contains("gms.ads") || throwable.getMessage().contains("gms.internal.ads")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", throwable.getMessage(), "1.9.6");
            return true;
        }

        if (throwable instanceof SecurityException && throwable.getMessage().contains("tpc.googlesyndication.com ")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", throwable.getMessage(), "1.9.7");
            return true;
        }

        if (throwable instanceof IllegalStateException && throwable.getMessage().contains("WrapRelativeLayout#onMeasure()")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", throwable.getMessage(), "1.9.7");
            return true;
        }

        // This is the only test that ignores the message. It looks at the text of the top stack
        // frame of any RuntimeException.
        if (throwable instanceof RuntimeException && throwable.getStackTrace() != null
                && throwable.getStackTrace().length > 0
                && throwable.getStackTrace()[0].toString() != null
                && throwable.getStackTrace()[0].toString().contains("android_webview")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", "android_webview.AwDataDirLock.a", "2.0.1");
            return true;
        }

        // From here on, each check needs both the exception type and a message fragment, and each
        // logs a fixed label instead of the full message.
        if (throwable instanceof IllegalArgumentException && throwable.getMessage().contains("The Path must start")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", "PathInterceptor", "2.0.3");
            return true;
        }

        if (throwable instanceof IndexOutOfBoundsException && throwable.getMessage().contains("setSpan")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", "setSpan", "2.1.0");
            return true;
        }

        if (throwable instanceof SecurityException && throwable.getMessage().contains("without permission not exported")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", "without permission not exported", "2.1.0");
            return true;
        }

        if (throwable instanceof XmlPullParserException && throwable.getMessage().contains("Corrupt XML binary file")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", "Corrupt XML binary file", "2.2.0");
            return true;
        }

        if (throwable instanceof IllegalStateException && throwable.getMessage().contains("already been added to the window manager")) {
            AnalyticsHelper.logEventWithParam("bug捕获统计", "already been added to the window manager", "2.2.0");
            return true;
        }

        // Anything not matched above is treated as a real crash.
        return false;
    }

}
