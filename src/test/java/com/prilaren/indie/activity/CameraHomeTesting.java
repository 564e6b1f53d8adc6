package com.prilaren.indie.activity;

import static org.junit.Assert.fail;

import android.view.MotionEvent;
import android.view.View;

import com.prilaren.indie.config.PermissionCache;
import com.prilaren.indie.media.CameraSurfaces;
import com.prilaren.indie.media.view.CameraView;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.testing.AppDriver;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Steps shared by the camera home tests: reaching a running preview, waiting, touching. */
final class CameraHomeTesting {

    private CameraHomeTesting() {
    }

    /**
     * Robolectric keeps the app's static singletons from one test to the next: these hold the
     * previous test's preferences (first launch, permission asked), so they are built anew.
     */
    static void forgetStores() {
        preview = null;
        for (Class<?> cls : new Class<?>[]{StatusStore.class, PermissionCache.class}) {
            try {
                Field f = cls.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The preview whose camera sends frames while a test waits (the device's part). */
    private static CameraView preview;

    /** The app's start up to the camera screen, with its surface made and the camera open. */
    static MainActivity openCamera() {
        MainActivity main = AppDriver.startApp();
        preview = main.cameraView;
        CameraSurfaces.create(main.cameraView);
        until(() -> main.cameraView.isCameraOpened());
        AppDriver.pause(300);
        return main;
    }

    /** Waits (real and device time) until the condition holds on the main thread. */
    static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (AppDriver.onMain(condition)) {
                return;
            }
            if (preview != null && preview.isCameraOpened()) {
                CameraSurfaces.frame(preview);
            }
            sleep(20);
            AppDriver.pause(20);
        }
        fail("condition not reached");
    }

    /** The camera posts frames for about ms of real time. */
    static void frames(MainActivity main, long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            CameraSurfaces.frame(main.cameraView);
            sleep(40);
            AppDriver.idle();
        } while (System.currentTimeMillis() < end);
    }

    /** A finger touches the view at (x, y) and lifts at once. */
    static void tap(View view, float x, float y) {
        AppDriver.onMain(() -> {
            long t = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        });
        AppDriver.idle();
    }

    static void selectMode(MainActivity main, int position) {
        AppDriver.click(AppDriver.onMain(() -> main.modeMenuView.findViewHolderForAdapterPosition(position).itemView));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) {
        try {
            Class<?> cls = target.getClass();
            while (true) {
                try {
                    Field f = cls.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(target);
                } catch (NoSuchFieldException e) {
                    cls = cls.getSuperclass();
                    if (cls == null) {
                        throw e;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
