/*
 * Dialog that passes a context and theme id straight to Dialog.
 */
package com.prilaren.album.loading;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the album's dialogs.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
