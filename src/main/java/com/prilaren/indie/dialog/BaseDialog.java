/*
 * Base for the app's dialogs: uses the Dialog style unless another theme is given, and shows each
 * window with the navigation bar hidden, logging rather than throwing any exception from that
 * sequence.
 */
package com.prilaren.indie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;

import com.prilaren.indie.util.ViewUtils;
import com.ryzenrise.indie.cn.R;

public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        this(context, R.style.Dialog);
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        try {
            // Shown as not focusable, then made focusable again after the decor view is adjusted
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            super.show();
            ViewUtils.hideNavigationBar(getWindow().getDecorView());
            // Without this clear the window would stay non-focusable and receive no key or text
            // input.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
