package com.prilaren.crash;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Endless loop for a background thread. It posts to the main looper and checks that tick advanced
 * within about 5 seconds.
 */
final class AnrWatchdog implements Runnable {

    private final long timeoutMs;

    volatile int tick;

    /* So we only report the same ANR once */
    private volatile int lastReportedTick;

    private Handler handler;

    AnrWatchdog() {
        timeoutMs = 5000;
        tick = 0;
        lastReportedTick = -1;

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // tick wraps modulo 10, so it stays within 0..9.
                tick = (tick + 1) % 10;
            }
        };
    }

    @Override
    public void run() {
        while (true) {
            int lastTick = tick;

            // force the handler to handle a message
            handler.sendMessage(Message.obtain());

            // now we wait one ANR timeout period
            try {
                Thread.currentThread();
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                // Interruption is swallowed and the loop keeps running.
                e.printStackTrace();
            }

            // A changed tick means the main thread is responsive again, so a later stall is a new ANR.
            if (tick != lastTick) {
                lastReportedTick = -1;
            }

            // An unchanged tick means the main thread did not handle the message in time. The same
            // stalled tick value is reported only once.
            if (tick == lastTick && tick != lastReportedTick) {
                Log.e("CrashDebugger", "run: ANR happened");
                lastReportedTick = tick;

                Thread mainThread = Looper.getMainLooper().getThread();
                try {
                    CrashRecorder.getInstance().recordAnr(CrashDebugger.processName, mainThread.getStackTrace());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
