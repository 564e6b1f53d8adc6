/*
 * Singleton that connects the WeChat payment manager to the app. init hands the context to
 * WxPayManager, registers loginListener and queries VIP state; the listener's login, logout,
 * delete, purchase and query callbacks update WxLocalCache and post EventBus events. VIP item
 * lists become a VipState that is cached, and applyVipState then locks or unlocks PurchaseManager,
 * falling back to a locally granted "rate" VIP when no subscription is valid. The flags vipChanged
 * and loginCallbackDone are set from these paths and polled by callers, so init has to run before
 * any callback can reach this class.
 */
package com.prilaren.indie.wx;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.wx.bean.PurchaseItem;
import com.prilaren.indie.wx.bean.VipState;
import com.prilaren.indie.wx.event.PayEvent;
import com.prilaren.indie.wx.event.VipChangedEvent;
import com.prilaren.indie.wx.event.WxDeleteEvent;
import com.prilaren.indie.wx.event.WxLoginEvent;
import com.prilaren.indie.wx.event.WxLogoutEvent;
import com.prilaren.wx.wechatpay1.WxPayManager;
import com.prilaren.wx.wechatpay1.WxPayManager2;
import com.prilaren.wx.wechatpay1.bean.WXPayGoodsBrief;
import com.prilaren.wx.wechatpay1.bean.UserInfo;
import com.prilaren.wx.wechatpay1.bean.WxVipItem;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class WxBillingHelper {

    /**
     * Set to true by every applyVipState call and cleared only by resetVipChanged or
     * resetVipChangedState, so callers can poll whether the lock state was re-evaluated since
     * their last reset.
     */
    private boolean vipChanged;

    //是否登录完成,包括登录成功与失败
    private boolean loginCallbackDone;

    private static final class PaymentHolder {
        /**
         * Holder idiom: the JVM runs this initializer once, the first time getInstance touches
         * PaymentHolder.
         */
        private static final WxBillingHelper INSTANCE = new WxBillingHelper();
    }

    private WxBillingHelper() {
    }

    public static WxBillingHelper getInstance() {
        return PaymentHolder.INSTANCE;
    }

    public void init(Context ctx) {
        // Order matters: the manager is initialised first, then the listener is registered so
        // later callbacks reach this class, then the VIP query runs.
        WxPayManager.getInstance().init(ctx);
        WxPayManager.getInstance().registerListener(loginListener);
        queryVipState();
    }

    public boolean isPurchased() {
        // Answers from the manager's authorization flag, not from the cached VipState.
        return WxPayManager.getInstance().isAuthorized();
    }

    //协议
    public boolean isAgreementAccepted() {
        return WxLocalCache.getInstance().isAgreementAccepted();
    }

    public void acceptAgreement() {
        WxLocalCache.getInstance().acceptAgreement();
    }


    //登录
    public void restoreWxPurchases() {
        // Issues the same requestLogin call as startWxLogin.
        WxPayManager.getInstance().requestLogin();
    }

    public boolean isLoggedInWithUser() {
        // Requires both the stored login flag and a cached user; a true flag with no saved
        // UserInfo gives false.
        return WxLocalCache.getInstance().isLoggedIn() && WxLocalCache.getInstance().getUserInfo() != null;
    }

    public void startWxLogin() {
        WxPayManager.getInstance().requestLogin();
    }

    public void startWxLogout() {
        WxPayManager.getInstance().logout();
    }

    public void deleteWxAccount() {
        WxPayManager.getInstance().deleteAccount();
    }

    public UserInfo getWxUserInfo() {
        return WxLocalCache.getInstance().getUserInfo();
    }


    // query vip state
    public void queryVipState() {
        // On success the items go through applyVipItems; on error the last cached subscription
        // state is applied again with result -1, so subscribers get VipChangedEvent(-1) while the
        // lock follows the cached state.
        WxPayManager.getInstance().addVipCallback(new WxPayManager.VipCallback() {
            @Override
            public void onVipItems(List<WxVipItem> list) {
                applyVipItems(list);
            }

            @Override
            public void onError() {
                applyVipState(WxLocalCache.getInstance().getVipState(), -1);
            }
        });
    }

    private void applyVipItems(List<WxVipItem> wxVipItems) {
        // A null or empty list counts as no subscription: the cache is cleared and
        // applyVipState(null, 0) runs, which can still unlock through a valid rate VIP.
        if (wxVipItems != null && wxVipItems.size() != 0) {
            VipState vipState = new VipState();
            for (WxVipItem item : wxVipItems) {
                vipState.addPurchaseItem(new PurchaseItem(item.item, item.expiredTime));
            }
            WxLocalCache.getInstance().saveVipState(vipState);
            applyVipState(vipState, 0);
        } else {
            WxLocalCache.getInstance().clearVipState();
            applyVipState(null, 0);
        }
    }

    private void applyVipState(VipState vipState, int result) {
        // Pro when the given state holds an unexpired "vip" item; otherwise clearRateVipIfExpired
        // returns false only for a still-valid rate VIP. Example: vipState null and a rate VIP
        // expiring tomorrow gives false, negated to true, so everything is unlocked.
        boolean isPro = vipState != null && !vipState.isItemExpire("vip");
        if (!isPro) {
            isPro = !clearRateVipIfExpired();
        }
        if (isPro) {
            PurchaseManager.unlockAll();
        } else {
            PurchaseManager.lockAll();
        }
        // The lock and paidPlan are updated before the event is posted, so subscribers read the
        // new state.
        PurchaseManager.paidPlan = isPro;
        EventBus.getDefault().post(new VipChangedEvent(result));

        vipChanged = true;
    }

    public VipState getActiveVipState() {
        // Reads only the cache, never the manager; a valid subscription wins over a valid rate
        // VIP, and null means neither has an unexpired "vip" item.
        VipState vipState = WxLocalCache.getInstance().getVipState();
        VipState rateVipState = WxLocalCache.getInstance().getRateVipState();
        if (vipState != null && !vipState.isItemExpire("vip")) {
            return vipState;
        } else if (rateVipState != null && !rateVipState.isItemExpire("vip")) {
            return rateVipState;
        }
        return null;
    }

    public void startPurchase(Activity activity, WxPayManager.ActionCallback actionCallback) {
        // Only a weak reference to the callback is passed, so the caller must keep its own strong
        // reference or the callback can be collected before a result arrives.
        WxPayManager.getInstance().checkVipAndPrompt(activity,new WeakReference<>(actionCallback));
    }

    public void requestGoodDetails(String channelId) {
        // The channel id is passed as the access token; the goods-detail callback below only logs.
        WxPayManager.getInstance().setAccessToken(channelId);
    }

    private WxPayManager2.PayCallback loginListener = new WxPayManager2.PayCallback() {
        // Login success caches the user from the manager and sets the flag; the logout and delete
        // handlers below clear the login flag, the user and the cached subscription on both
        // success and failure, without calling applyVipState.
        @Override
        public void onWxLoginSuccess() {
            Log.d("BillingHelper", "onWxLoginSuccess: " );
            WxLocalCache.getInstance().setLoggedIn(true);
            WxLocalCache.getInstance().saveUserInfo(WxPayManager.getInstance().getUserInfo());
            EventBus.getDefault().post(new WxLoginEvent(0));
            // Set after the event in both login outcomes and never reset in this class.
            loginCallbackDone = true;
        }

        @Override
        public void onWxLoginFail() {
            Log.d("BillingHelper", "onWxLoginFail: " );
            WxLocalCache.getInstance().setLoggedIn(false);
            WxLocalCache.getInstance().saveUserInfo(null);
            EventBus.getDefault().post(new WxLoginEvent(-1));
            loginCallbackDone = true;
        }

        @Override
        public void onWxLogoutSuccess() {
            Log.e("BillingHelper", "onWxLogoutSuccess: " );
            WxLocalCache.getInstance().setLoggedIn(false);
            WxLocalCache.getInstance().saveUserInfo(null);
            WxLocalCache.getInstance().clearVipState();
            EventBus.getDefault().post(new WxLogoutEvent(0));
        }

        @Override
        public void onWxLogoutFail() {
            Log.e("BillingHelper", "onWxLogoutFail: " );
            WxLocalCache.getInstance().setLoggedIn(false);
            WxLocalCache.getInstance().saveUserInfo(null);
            WxLocalCache.getInstance().clearVipState();
            EventBus.getDefault().post(new WxLogoutEvent(-1));
        }

        @Override
        public void onWxDeleteSuccess() {
            Log.e("BillingHelper", "onWxLogoutSuccess: " );
            WxLocalCache.getInstance().setLoggedIn(false);
            WxLocalCache.getInstance().saveUserInfo(null);
            WxLocalCache.getInstance().clearVipState();
            EventBus.getDefault().post(new WxDeleteEvent(0));
        }

        @Override
        public void onWxDeleteFail() {
            Log.e("BillingHelper", "onWxLogoutSuccess: " );
            WxLocalCache.getInstance().setLoggedIn(false);
            WxLocalCache.getInstance().saveUserInfo(null);
            WxLocalCache.getInstance().clearVipState();
            EventBus.getDefault().post(new WxDeleteEvent(0));
        }

        // Purchase results only post PayEvent; VIP state changes here only through
        // onQueryPurchaseFinished or queryVipState.
        @Override
        public void onPurchaseSuccess(String o) {
            Log.d("BillingHelper", "onPurchaseSuccess: " );
            EventBus.getDefault().post(new PayEvent(0));
        }

        @Override
        public void onPurchaseFail(String itemName) {
            Log.d("BillingHelper", "onPurchaseFail: " );
            EventBus.getDefault().post(new PayEvent(-1));
        }

        // Cancel is reported with the same -1 as a failure.
        @Override
        public void onPurchaseCancel() {
            Log.d("BillingHelper", "onPurchaseCancel: " );
            EventBus.getDefault().post(new PayEvent(-1));
        }

        // Same path as a successful queryVipState.
        @Override
        public void onQueryPurchaseFinished(List<WxVipItem> wxVipItems) {
            Log.d("BillingHelper", "onQueryPurchaseFinished: " );
            applyVipItems(wxVipItems);
        }

        @Override
        public void onQueryGoodDetailFinished(Map<String, WXPayGoodsBrief> map) {
            Log.d("BillingHelper", "onQueryGoodDetailFinished: " );
        }
    };

    //ratevipstate
    public void grantVipDays(int days) {
        // days * 24 * 60 * 60 is computed as int before the 1000L widens it; for days = 7 that is
        // 604800, giving 604800000 ms, and the int part holds for days up to 24855.
        long now = System.currentTimeMillis();
        long nextTime = now + days * 24 * 60 * 60 * 1000L;
        VipState vipState = new VipState();
        vipState.addPurchaseItem(new PurchaseItem("vip", nextTime));
        WxLocalCache.getInstance().saveRateVipState(vipState);
        // Passing null makes the decision rest on the rate VIP just saved.
        applyVipState(null, 0);
    }

    /**
     * Deletes the stored rate VIP when it is missing or expired; true means no valid rate VIP
     * remains.
     */
    private boolean clearRateVipIfExpired() {
        VipState rateVipState = WxLocalCache.getInstance().getRateVipState();
        if (rateVipState == null || rateVipState.isItemExpire("vip")) {
            WxLocalCache.getInstance().saveRateVipState(null);
            return true;
        }
        return false;
    }

    public boolean isVipChanged() {
        return vipChanged;
    }

    public void resetVipChanged() {
        this.vipChanged = false;
    }

    public boolean isLoginCallbackDone() {
        return this.loginCallbackDone;
    }

    public void resetVipChangedState() {
        this.vipChanged = false;
    }
}
