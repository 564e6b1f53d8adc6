/*
 * Dialog built from dialog5 offering close, login and feedback. Login and feedback both dismiss
 * the dialog and clear checkBilling when the host is a BaseBillingActivity, so the resume after
 * leaving for login or feedback skips the purchase check. Login then calls
 * WxPayManager.requestLogin() and the optional LoginCallback; feedback opens FeedbackManager's
 * screen.
 */
package com.prilaren.wx.wxbillingdialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.feedback.FeedbackManager;
import com.prilaren.res.R;
import com.prilaren.wx.wechatpay1.WxPayManager;

public class WxLoginFeedbackDialog extends LayoutDialog {

    private TextView closeButton;
    private LinearLayout wxLoginButton;
    private TextView feedbackButton;

    /**
     * Kept as an Activity because both the BaseBillingActivity cast and FeedbackManager need one.
     */
    private Activity activity;

    private LoginCallback loginListener;


    public WxLoginFeedbackDialog(Activity activity) {
        super(activity, R.layout.dialog5, (int) (activity.getResources().getDisplayMetrics().widthPixels - 60 * activity.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT, false, true);

        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closeButton = findViewById(R.id.btn_close);
        wxLoginButton = findViewById(R.id.btn_wxlogin);
        feedbackButton = findViewById(R.id.btn_feedback);

        // Close changes no flag, so the host's next resume checks as usual.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        wxLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                if (activity instanceof BaseBillingActivity) {
                    ((BaseBillingActivity) activity).checkBilling = false;
                }
                // Order: dismiss, clear the check, start the login, then the listener. The listener
                // runs after the login request.
                WxPayManager.getInstance().requestLogin();

                // Null-checked, so the dialog also works when setLoginListener was never called.
                if (loginListener != null)
                    loginListener.onWxLoginClick();
            }
        });
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();

                if (activity instanceof BaseBillingActivity) {
                    ((BaseBillingActivity) activity).checkBilling = false;
                }
                // The host activity is passed on so that the feedback screen opens from it.
                FeedbackManager.getInstance().showFeedback(activity);
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Returns this so that it can be chained between the constructor and show().
     */
    public WxLoginFeedbackDialog setLoginListener(LoginCallback loginListener) {
        this.loginListener = loginListener;
        return this;
    }

    /**
     * Called after the WxPayManager login request has run.
     */
    public interface LoginCallback {
        void onWxLoginClick();
    }
}
