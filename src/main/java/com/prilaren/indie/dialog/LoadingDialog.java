/*
 * Non-cancelable loading dialog showing a percentage and a tip, with its view fields bound by
 * ButterKnife in onCreate.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ryzenrise.indie.cn.R;

public class LoadingDialog extends BaseDialog {

    @BindView(R.id.ll_progress)
    LinearLayout progressPanel;
    @BindView(R.id.tv_progress)
    TextView     progressView;
    @BindView(R.id.tv_tip)
    TextView tipView;

    private String tip = "";

    public LoadingDialog(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        ButterKnife.bind(this);
        setCancelable(false);
        setProgress(0);
        tipView.setText(tip);
    }

    /**
     * Only callable after onCreate has bound progressView, since the field is null before that; 42
     * shows "42%".
     */
    public void setProgress(int progress) {
        String progressText = progress + "%";
        progressView.setText(progressText);
    }

    @Override
    public void dismiss() {
        // Skips dismissing a dialog that is not showing, so repeated calls do nothing.
        if (!isShowing()) return;
        super.dismiss();
    }

    @Override
    public void onBackPressed() {
        // Cancels even though setCancelable(false) was set, so back still closes the dialog and
        // fires any cancel listener.
        cancel();
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        super.setOnCancelListener(listener);
    }

}
