/*
 * Registers itself for the screen-on and screen-off broadcasts with the given context, and
 * onReceive forwards each matching broadcast to the listener set by setListener. A registered flag
 * turns a repeated register() or unregister() call into a no-op, so the two can be called freely
 * in pairs. A broadcast that is neither action is ignored.
 */
package com.prilaren.indie.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports screen on and off while registered.
 */
public class ScreenStateReceiver extends BroadcastReceiver {

    private final Context context;
    private ScreenStateListener listener;
    private boolean registered;

    public ScreenStateReceiver(Context context) {
        this.context = context;
    }

    public void setListener(ScreenStateListener listener) {
        this.listener = listener;
    }

    public void register() {
        // A second register() while already registered returns here, so only one registration
        // exists at a time.
        if (registered) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(this, filter);
        registered = true;
    }

    public void unregister() {
        if (!registered) return;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, and the flag check above keeps that call from happening.
        context.unregisterReceiver(this);
        registered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before any listener is set are dropped.
        if (listener == null) return;
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            listener.onScreenOn();
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScreenOff();
        }
    }

    public interface ScreenStateListener {
        void onScreenOn();

        void onScreenOff();
    }
}
