/*
 * Shows short or long toasts on the application context. Each toast is posted through
 * ThreadUtil.runOnUiThread rather than shown directly.
 */
package com.prilaren.indie.util;

import android.widget.Toast;

import com.prilaren.indie.App;
import com.prilaren.utils.ThreadUtil;

public final class ToastUtils {

    private ToastUtils() {
    }

    public static void showShortToast(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    private static void show(String text, int duration) {
        // The lambda captures the text and duration, so the toast shows the values that were
        // passed in.
        ThreadUtil.runOnUiThread(() -> Toast.makeText(App.appContext, text, duration).show());
    }
}
