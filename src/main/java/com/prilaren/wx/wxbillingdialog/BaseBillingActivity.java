/*
 * Base activity that checks purchases on every resume after the first. A check shows a loading
 * dialog and registers a callback with WxPayManager; the callback hands its result to the UI
 * thread. A non-empty VIP item list leads to one of two dialogs, chosen by whether a union id is
 * stored, and an error shows ConfirmDialog. checkBilling and dialogShowing are shared with the
 * dialogs in this package: FeedbackDialog and WxLoginFeedbackDialog clear checkBilling so that the
 * next resume skips the check, and dialogShowing blocks new checks while a result dialog is open.
 */
package com.prilaren.wx.wxbillingdialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.prilaren.wx.wechatpay1.WxDataStore;
import com.prilaren.wx.wechatpay1.WxPayManager;
import com.prilaren.wx.wechatpay1.bean.WxVipItem;

import java.util.List;

public class BaseBillingActivity extends Activity {

    /**
     * Public so that dialogs can clear it. While it is false the next onResume skips the check,
     * and that same onResume sets it back to true.
     */
    public boolean checkBilling = false;
    /**
     * Set when a result dialog opens and cleared by that dialog's dismiss or login action. While
     * it is true, resumes start no check.
     */
    private boolean dialogShowing = false;
    /**
     * Picks between two title and message wordings. It is reset to false once the message dialog
     * is shown, so it applies to one result only.
     */
    protected boolean isUnlock = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume only arms the check; later resumes query the purchase state
        if (checkBilling && !dialogShowing) {
            final LoadingDialog2 progressDialog = new LoadingDialog2(this);
            progressDialog.show();

            // Each qualifying resume registers a new callback. Both callback methods go through
            // runOnUiThread before they touch any dialog.
            WxPayManager.getInstance().addVipCallback(new WxPayManager.VipCallback() {
                @Override
                public void onVipItems(final List<WxVipItem> vipItemList) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            List<WxVipItem> list = vipItemList;
                            // A null or empty list only dismisses the progress dialog, and no
                            // result dialog appears.
                            if (list != null && list.size() != 0) { //购买成功
                                // With no stored union id, the user is offered a login to sync
                                // purchases; otherwise SimpleOkDialog just confirms.
                                if (TextUtils.isEmpty(WxDataStore.getInstance().getUnionId())) {
                                    new MessageDialog(BaseBillingActivity.this)
                                            .setTitle(isUnlock ? "已成功解锁炫影" : "内购记录已更新")
                                            .setContent((isUnlock ? "已成功解锁炫影！" : "内购记录已更新！") + "为了便于您未来在其他设备，或卸载后恢复购买。您可以通过微信登录进行内购记录同步。")
                                            .setCloseListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Closing the message opens a second login prompt,
                                                    // so dialogShowing stays true until that prompt is
                                                    // dismissed.
                                                    WxLoginDialog wxLoginDialog = new WxLoginDialog(BaseBillingActivity.this);
                                                    wxLoginDialog.show();
                                                    wxLoginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialogInterface) {
                                                            dialogShowing = false;
                                                        }
                                                    });

                                                }
                                            })
                                            .setWxLoginListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // Clearing checkBilling makes the resume that
                                                    // follows the login flow skip one check.
                                                    checkBilling = false;
                                                    dialogShowing = false;
                                                    WxPayManager.getInstance().requestLogin();
                                                }
                                            })
                                            .show();
                                    // Set right after show(), so a resume while the dialog is open
                                    // does not start another check.
                                    dialogShowing = true;
                                    isUnlock = false;
                                } else {
                                    SimpleOkDialog okDialog = new SimpleOkDialog(BaseBillingActivity.this);
                                    okDialog.show();
                                    okDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            dialogShowing = false;
                                        }
                                    });
                                    dialogShowing = true;
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The error path leaves dialogShowing unchanged, so the next resume
                            // checks again.
                            progressDialog.dismiss();
                            new ConfirmDialog(BaseBillingActivity.this).show();
                        }
                    });
                }
            });
        }
        // Runs on every resume. A resume skips the check only once after the flag is false,
        // whether the flag was false from creation or cleared by a dialog.
        checkBilling = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
