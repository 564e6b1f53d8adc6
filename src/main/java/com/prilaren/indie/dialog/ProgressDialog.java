/*
 * Progress dialog with a percentage label, a progress bar, an optional tip and an optional cancel
 * button. The tip and cancel visibility flags are read only in onCreate, so their setters must be
 * called before the dialog is first shown.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.prilaren.indie.view.ProgressView;
import com.ryzenrise.indie.cn.R;

public class ProgressDialog extends BaseDialog {

    private RelativeLayout panel;
    private TextView progressText;
    private TextView        tipText;
    private ProgressView    progressBar;
    private TextView cancelView;

    private String  message    = "";
    private boolean showTip    = false;
    private boolean showCancel = true;

    public ProgressDialog(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        ButterKnife.bind(this);
        panel = findViewById(R.id.rl_progress);
        progressText = findViewById(R.id.tv_progress);
        tipText = findViewById(R.id.tv_tip);
        progressBar = findViewById(R.id.view_progress);
        cancelView = findViewById(R.id.tv_cancel);
        setCancelable(false);
        setProgress(0);
        progressBar.setProgress(0);
        tipText.setVisibility(showTip ? View.VISIBLE : View.GONE);
        cancelView.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        cancelView.setOnClickListener(this::onCancelClick);
    }

    private void onCancelClick(View view) {
        // cancel() dismisses the dialog and triggers any cancel listener set by the caller.
        cancel();
    }

    public void setProgress(int progress) {
        // Returns while the views are unbound, so a call before onCreate is dropped; 75 shows
        // "75%" and sets the bar to 75.
        if (progressText == null) return;
        String progressStr = progress + "%";
        progressText.setText(progressStr);
        if (progressBar == null) return;
        progressBar.setProgress(progress);
    }

    public void setShowTip(boolean showTip) {
        this.showTip = showTip;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    @Override
    public void dismiss() {
        try {
            // An IllegalArgumentException from dismissing, such as when the window is no longer
            // attached, is logged instead of thrown.
            super.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back cancels even though setCancelable(false) was called.
        cancel();
    }
}
