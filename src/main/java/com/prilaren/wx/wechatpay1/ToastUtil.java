/*
 * Shows a short toast from any thread: a thread without a Looper hands the toast to
 * ThreadUtil.runOnUiThread, while a thread with one shows it directly.
 */
package com.prilaren.wx.wechatpay1;

import android.os.Looper;
import android.widget.Toast;

import com.prilaren.utils.AppContext;
import com.prilaren.utils.ThreadUtil;

public class ToastUtil {
    public static void show(final String message) {
        if (Looper.myLooper() == null) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AppContext.context, message, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            Toast.makeText(AppContext.context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
