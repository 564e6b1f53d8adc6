/*
 * Acts as the app-facing entry point for WeChat login, account and VIP checks. Nearly every call
 * is delegated to the WxPayManager2 singleton, and stored state is read from WxDataStore. init
 * passes the context to both singletons before calling fetchGoods. checkVipAndPrompt shows a
 * loading dialog and requests VIP records through fetchRecords. On the UI thread it then picks a
 * dialog from whether a union id is stored and whether any VIP items came back, and reports the
 * outcome to a weakly held ActionCallback.
 */
package com.prilaren.wx.wechatpay1;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.fasterxml.jackson.core.type.TypeReference;
import com.prilaren.utils.JsonUtils;
import com.prilaren.wx.wechatpay1.bean.UserInfo;
import com.prilaren.wx.wechatpay1.bean.WxVipItem;
import com.prilaren.wx.wxbillingdialog.CallbackConfirmDialog;
import com.prilaren.wx.wxbillingdialog.ConfirmDialog;
import com.prilaren.wx.wxbillingdialog.FeedbackDialog;
import com.prilaren.wx.wxbillingdialog.LoadingDialog2;
import com.prilaren.wx.wxbillingdialog.WxLoginFeedbackDialog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

public class WxPayManager {

    /**
     * Class initialization of this holder happens on the first getInstance call and creates
     * exactly one instance without explicit locking.
     */
    private static class SingletonHolder {
        private static final WxPayManager instance = new WxPayManager();
    }

    public static WxPayManager getInstance() {
        return WxPayManager.SingletonHolder.instance;
    }

    public void init(Context context) {
        WxPayManager2.getInstance().init(context);
        WxDataStore.getInstance().init(context);
        refreshUserInfo();
    }

    public void registerListener(WxPayManager2.PayCallback listener) {
        WxPayManager2.getInstance().setListener(listener);
    }

    public void logout() {
        WxPayManager2.getInstance().logout();
    }

    public void requestLogin() {
        WxPayManager2.getInstance().requestWxLogin();
    }

    public void deleteAccount() {
        WxPayManager2.getInstance().deleteAccount();
    }

    public void checkLoginState() {
        WxPayManager2.getInstance().checkLoginState();
    }

    /**
     * Only calls WxPayManager2.fetchGoods; nothing here reads or stores a result.
     */
    public void refreshUserInfo() {
        WxPayManager2.getInstance().fetchGoods();
    }

    public void addVipCallback(VipCallback onVipCallback) {
        WxPayManager2.getInstance().fetchRecords(onVipCallback);
    }

    /**
     * Hands the token to WxPayManager2.createOrder; nothing is written to WxDataStore here.
     */
    public void setAccessToken(String token) {
        WxPayManager2.getInstance().createOrder(token);
    }

    /**
     * The weak reference lets the caller be collected while the request is pending, so every use
     * checks both the reference and its target for null.
     */
    public void checkVipAndPrompt(final Activity activity, final WeakReference<ActionCallback> actionRef) {
        final LoadingDialog2 loadingDialog = new LoadingDialog2(activity);
        loadingDialog.show();
        WxPayManager.getInstance().addVipCallback(new VipCallback() {
            @Override
            public void onVipItems(final List<WxVipItem> vipItems) {
                if (activity == null) {
                    return;
                }
                // Dialog work is posted through runOnUiThread, which runs it immediately when
                // already on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        //判断是否登录
                        if (TextUtils.isEmpty(WxDataStore.getInstance().getUnionId())) {
                            if (vipItems == null || vipItems.size() == 0) {
                                new WxLoginFeedbackDialog(activity).setLoginListener(new WxLoginFeedbackDialog.LoginCallback() {
                                    @Override
                                    public void onWxLoginClick() {
                                        if (actionRef != null && actionRef.get() != null) {
                                            actionRef.get().onAction();
                                        }
                                    }
                                }).show();
                            } else {
                                // vip
                                new CallbackConfirmDialog(activity).show();
                            }
                            if (actionRef != null && actionRef.get() != null) {
                                actionRef.get().onStatusChanged(false);
                            }
                        } else {
                            if (vipItems == null || vipItems.size() == 0) {
                                // Retest reruns the whole check with a new loading dialog and a
                                // new fetchRecords request; no status is reported on this path.
                                new FeedbackDialog(activity).setRetestListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        checkVipAndPrompt(activity, actionRef);
                                    }
                                }).show();
                            } else {
                                // vip
                                new CallbackConfirmDialog(activity).show();
                                // onStatusChanged(true) is reached only here, with a stored union
                                // id and at least one VIP item.
                                if (actionRef != null && actionRef.get() != null) {
                                    actionRef.get().onStatusChanged(true);
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onError() {
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        // Any fetch error is reported as not logged in, even if a union id is
                        // stored.
                        new ConfirmDialog(activity).show();
                        if (actionRef != null && actionRef.get() != null) {
                            actionRef.get().onStatusChanged(false);
                        }
                    }
                });

            }
        });
    }

    public boolean isAuthorized() {
        // Returns WxPayManager2.isWeChatInstalled rather than checking stored login data.
        return WxPayManager2.getInstance().isWeChatInstalled();
    }

    public UserInfo getUserInfo() {
        UserInfo wxUserInfo = null;
        try {
            // Parses the stored JSON; on an IOException the trace is printed and null is returned.
            wxUserInfo = JsonUtils.readValue(WxDataStore.getInstance().getUserInfo(), new TypeReference<UserInfo>() {
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return wxUserInfo;
    }


    public interface ActionCallback {
        void onAction();

        /**
         * loggedIn is true only when a union id is stored and VIP items were returned.
         */
        void onStatusChanged(boolean loggedIn);
    }


    public interface VipCallback {
        void onVipItems(List<WxVipItem> vipItems);

        void onError();
    }

}
