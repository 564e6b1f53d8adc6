/*
 * Base dialog for this package. Each subclass passes a layout resource, a pixel width and height,
 * and two behaviour flags. onCreate inflates the layout into contentView, applies the
 * outside-touch flag and the window size, and installs a key listener. Subclasses call
 * super.onCreate before findViewById, because their views exist only after setContentView.
 */
package com.prilaren.wx.wxbillingdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.prilaren.res.R;

public class LayoutDialog extends Dialog {

    private boolean cancelOnBack, cancelOnTouchOutside;

    private int layoutId;
    /**
     * Both constructors overwrite these WRAP_CONTENT defaults.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

    protected View contentView;

    public LayoutDialog(Context context, int layoutId, int width, int height, boolean cancelOnTouchOutside, boolean cancelOnBack, int themeId) {
        super(context, themeId);
        this.layoutId = layoutId;
        this.width = width;
        this.height = height;
        this.cancelOnTouchOutside = cancelOnTouchOutside;
        this.cancelOnBack = cancelOnBack;
    }

    /**
     * Same as the full constructor but with the R.style.Dialog theme.
     */
    public LayoutDialog(Context context, int layoutId, int width, int height, boolean cancelOnTouchOutside, boolean cancelOnBack) {
        this(context, layoutId, width, height, cancelOnTouchOutside, cancelOnBack, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated with no parent, so the window size set below decides the dialog's
        // bounds.
        contentView = View.inflate(getContext(), layoutId, null);
        setContentView(contentView);
        setCanceledOnTouchOutside(cancelOnTouchOutside);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.height = height;
        lp.width = width;
        // Set after setContentView. Width and height are pixel values or LayoutParams constants
        // such as WRAP_CONTENT.
        dialogWindow.setAttributes(lp);

        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Returns true, consuming the event, only for a back-key release while
                // cancelOnBack is set. Every other key event falls through to the dialog's default
                // handling.
                return cancelOnBack && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP;
            }
        });
    }
}
