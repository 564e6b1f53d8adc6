/*
 * init installs a default uncaught-exception handler and starts a daemon ANR watchdog thread. The
 * handler first asks CrashRecorder to write the crash and then hands the throwable to whatever
 * handler was installed before. processName is resolved once and kept in a public static field for
 * other code to read.
 */
package com.prilaren.crash;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records uncaught crashes through CrashRecorder and starts the ANR watchdog. Later calls of init
 * do nothing.
 */
public class CrashDebugger {

    /**
     * Null until init runs; afterwards the process name, or the package name as a fallback.
     */
    public static String processName;

    /**
     * Read and written only inside the synchronized init, so two threads cannot both install
     * handlers.
     */
    private static boolean started;

    public static synchronized void init(Context context) {
        if (started) {
            return;
        }
        started = true;
        // Application.getProcessName exists from API 28; below that, or when it returns null, the
        // package name is used instead.
        processName = Build.VERSION.SDK_INT >= 28 ? Application.getProcessName() : null;
        if (processName == null) {
            processName = context.getPackageName();
        }

        // The earlier handler is captured before it is replaced, so the chain still reaches it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // The record is written before the previous handler ends the process.
            CountDownLatch written = new CountDownLatch(1);
            CrashRecorder.getInstance().recordCrash(throwable, result -> written.countDown());
            try {
                // The timeout caps the wait at 3 seconds if the recorder never calls back; the
                // crash continues either way.
                written.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });

        Thread watchdog = new Thread(new AnrWatchdog(), "AnrWatchdog");
        // As a daemon, the watchdog thread does not keep the process alive on its own.
        watchdog.setDaemon(true);
        watchdog.start();
    }
}
