/*
 * Login prompt built from dialog7. Close only dismisses, while the login button dismisses and then
 * calls WxPayManager.requestLogin(). BaseBillingActivity opens it after its message dialog is
 * closed and listens for its dismissal, which also fires when the login button is pressed.
 */
package com.prilaren.wx.wxbillingdialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prilaren.res.R;
import com.prilaren.wx.wechatpay1.WxPayManager;

public class WxLoginDialog extends LayoutDialog {

    private TextView closeButton;
    private LinearLayout wxLoginButton;

    public WxLoginDialog(Context context) {
        super(context, R.layout.dialog7, (int) (context.getResources().getDisplayMetrics().widthPixels - 60 * context.getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT, false, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        closeButton = findViewById(R.id.btn_close);
        wxLoginButton = findViewById(R.id.btn_wxlogin);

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

                // Unlike WxLoginFeedbackDialog, this button leaves the host's checkBilling
                // untouched.
                WxPayManager.getInstance().requestLogin();
            }
        });
    }

    @Override
    public void show() {
        super.show();
    }

}
