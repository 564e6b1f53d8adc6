/*
 * Dialog built from dialog4 with close, retest and feedback buttons. Retest calls the optional
 * listener from setRetestListener and then dismisses. Feedback dismisses the dialog and, when the
 * host is a BaseBillingActivity, clears checkBilling so that returning from feedback triggers no
 * purchase check. It then opens FeedbackManager's feedback screen for the host activity.
 */
package com.prilaren.wx.wxbillingdialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilaren.feedback.FeedbackManager;
import com.prilaren.res.R;

public class FeedbackDialog extends LayoutDialog {

    private TextView closeButton;
    private TextView retestButton;
    private TextView feedbackButton;

    /**
     * Kept as an Activity rather than a Context because both the BaseBillingActivity check and
     * FeedbackManager need it.
     */
    private Activity activity;

    private View.OnClickListener retestListener;

    public FeedbackDialog(Activity activity) {
        super(activity, R.layout.dialog4, (int) (activity.getResources().getDisplayMetrics().widthPixels - 60 * activity.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT, false, true);

        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closeButton = findViewById(R.id.btn_close);
        retestButton = findViewById(R.id.btn_reTesting);
        feedbackButton = findViewById(R.id.btn_feedback);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        retestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the other buttons, this one runs its listener before dismiss().
                if (retestListener != null)
                    retestListener.onClick(view);

                dismiss();
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                // Any other host skips the flag and goes straight to feedback.
                if (activity instanceof BaseBillingActivity) {
                    ((BaseBillingActivity) activity).checkBilling = false;
                }
                FeedbackManager.getInstance().showFeedback(activity);
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Returns this for chaining. The click handler reads the field at click time, so the listener
     * can be set any time before the click.
     */
    public FeedbackDialog setRetestListener(View.OnClickListener retestListener) {
        this.retestListener = retestListener;
        return this;
    }
}
