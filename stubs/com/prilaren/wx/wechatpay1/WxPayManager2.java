// Stand-in for the WeChat OpenSDK and the vendor's account/pay server: WeChat is not installed, the server holds no account, no VIP records and takes no order.
package com.prilaren.wx.wechatpay1;

import android.content.Context;
import android.content.pm.PackageManager;

import com.prilaren.wx.wechatpay1.bean.WXPayGoodsBrief;
import com.prilaren.wx.wechatpay1.bean.WxVipItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WxPayManager2 {

    private static final WxPayManager2 INSTANCE = new WxPayManager2();

    private Context context;
    private PayCallback listener;

    public static WxPayManager2 getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setListener(PayCallback listener) {
        this.listener = listener;
    }

    /** The WeChat app's package is looked up; it is not on this device. */
    public boolean isWeChatInstalled() {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Login goes through the WeChat app, which is absent: the login fails. */
    public void requestWxLogin() {
        if (listener != null) {
            listener.onWxLoginFail();
        }
    }

    /** Drops the local login; the server keeps no session to end. */
    public void logout() {
        clearLogin();
        if (listener != null) {
            listener.onWxLogoutSuccess();
        }
    }

    /** The server has no account to delete: the request fails, the local login is dropped. */
    public void deleteAccount() {
        clearLogin();
        if (listener != null) {
            listener.onWxDeleteFail();
        }
    }

    /** The server knows no session, so there is no login state to refresh. */
    public void checkLoginState() {
    }

    /** The server sells nothing here: no goods. */
    public void fetchGoods() {
        if (listener != null) {
            listener.onQueryGoodDetailFinished(new HashMap<String, WXPayGoodsBrief>());
        }
    }

    /** The server holds no VIP record for this user. */
    public void fetchRecords(WxPayManager.VipCallback callback) {
        callback.onVipItems(new ArrayList<WxVipItem>());
    }

    /** No order can be placed without WeChat Pay: the purchase of the product fails. */
    public void createOrder(String productId) {
        if (listener != null) {
            listener.onPurchaseFail(productId);
        }
    }

    private void clearLogin() {
        WxDataStore.getInstance().setUnionId("");
        WxDataStore.getInstance().setAccessToken("");
        WxDataStore.getInstance().setUserInfo("");
    }

    public interface PayCallback {
        void onWxLoginSuccess();

        void onWxLoginFail();

        void onWxLogoutSuccess();

        void onWxLogoutFail();

        void onWxDeleteSuccess();

        void onWxDeleteFail();

        void onPurchaseSuccess(String itemName);

        void onPurchaseFail(String itemName);

        void onPurchaseCancel();

        void onQueryPurchaseFinished(List<WxVipItem> vipItems);

        void onQueryGoodDetailFinished(Map<String, WXPayGoodsBrief> goods);
    }
}
