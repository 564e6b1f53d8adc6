/*
 * ButterKnife binder for LoadingDialog: the constructor fills the dialog's three bound fields from
 * the source view, and unbind nulls them and detaches the target.
 */
package com.prilaren.indie.dialog;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ryzenrise.indie.cn.R;

public class LoadingDialog_ViewBinding implements Unbinder {
    private LoadingDialog target;

    public LoadingDialog_ViewBinding(LoadingDialog target, View source) {
        this.target = target;

        // Throws if a view id is missing or of another type, naming the field in the message.
        target.progressPanel = Utils.findRequiredViewAsType(source, R.id.ll_progress, "field 'progressPanel'", LinearLayout.class);
        target.progressView = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'progressView'", TextView.class);
        target.tipView = Utils.findRequiredViewAsType(source, R.id.tv_tip, "field 'tipView'", TextView.class);
    }

    @Override
    public void unbind() {
        LoadingDialog target = this.target;
        // A second unbind throws because target is cleared on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.progressPanel = null;
        target.progressView = null;
        target.tipView = null;
    }
}
