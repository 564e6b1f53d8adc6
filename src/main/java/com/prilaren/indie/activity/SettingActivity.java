/*
 * Drives the settings screen by mirroring the login and VIP state held by WxBillingHelper into the
 * header, the level label and the tab rows. Clicks start asynchronous login, restore, logout,
 * delete or purchase actions on the helper. Their results come back as EventBus events on the main
 * thread, and those handlers redraw the screen through updateUserInfo and updateVipState. The
 * activity receives events only between onStart and onStop, so onResume re-reads the helper's
 * flags to pick up changes made while it was stopped. restoreAfterLogin carries one flag from a
 * restore click to the login result that follows it.
 */
package com.prilaren.indie.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.prilaren.ad.admob.banner.BannerAdActivity;
import com.prilaren.tracker.ExposureTracker;
import com.prilaren.rating.AppRater;
import com.prilaren.feedback.FeedbackManager;
import com.prilaren.indie.AppState;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.dialog.InteractDialog;
import com.prilaren.indie.dialog.SubInfoDialog;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.util.DeviceUtils;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.indie.util.UrlUtils;
import com.prilaren.indie.util.ViewUtils;
import com.prilaren.indie.wx.WxBillingHelper;
import com.prilaren.indie.wx.bean.VipState;
import com.prilaren.indie.wx.event.PayEvent;
import com.prilaren.indie.wx.event.VipChangedEvent;
import com.prilaren.indie.wx.event.WxDeleteEvent;
import com.prilaren.indie.wx.event.WxLoginEvent;
import com.prilaren.indie.wx.event.WxLogoutEvent;
import com.prilaren.wx.wechatpay1.WxPayManager;
import com.prilaren.wx.wechatpay1.bean.UserInfo;
import com.ryzenrise.indie.cn.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends BannerAdActivity {

    private static final String TAG = "SettingActivity";

    @BindView(R.id.rl_root)
    RelativeLayout rootView;
    @BindView(R.id.tv_unread)
    TextView unreadText;
    @BindView(R.id.adBanner)
    View adBanner;
    @BindView(R.id.iv_avatar)
    ImageView avatarIv;
    @BindView(R.id.tv_username)
    TextView userNameTv;
    @BindView(R.id.tv_level)
    TextView userLevelTv;
    @BindView(R.id.rl_vip_tab)
    RelativeLayout vipTabRl;
    @BindView(R.id.ll_login)
    LinearLayout loginTabLl;
    @BindView(R.id.ll_restore)
    LinearLayout restoreTabLl;
    @BindView(R.id.ll_delete)
    LinearLayout deleteTabLl;
    @BindView(R.id.ll_logout)
    LinearLayout logoutTabLl;
    @BindView(R.id.ll_purchase)
    LinearLayout purchaseTabLl;
    @BindView(R.id.tv_vip_time)
    TextView vipTabTimeTv;

    /**
     * Each dialog is created on its first click and then reused. dismissDialogs releases the ones
     * still showing when the activity is destroyed.
     */
    private InteractDialog serviceDialog;
    private InteractDialog tipDialog;
    private InteractDialog deleteDialog;
    private SubInfoDialog subscriptionDialog;
    /**
     * clickRestore sets this and clickLogin clears it. Every login event also clears it. While it
     * is true, a successful login reruns the restore flow instead of only querying VIP state.
     */
    private boolean restoreAfterLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // With the window background cleared, only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);

        // This must run after setContentView and before the calls below, because they read the
        // bound fields, which stay null until bind.
        ButterKnife.bind(this);

        initViews();

        // Draws the cached user and VIP data at once, then asks for fresh VIP state, which arrives
        // later as a VipChangedEvent.
        refreshLoginState();

        View settingBtnView = findViewById(R.id.tv_setting);
        ExposureTracker.track(settingBtnView);

        AnalyticsHelper.logEvent("设置_进入设置页面");
    }

    /**
     * Zero and negative counts both hide the badge; a count of 3 shows "3". clickFeedback resets
     * the count, and the badge is redrawn on the next onResume.
     */
    private void updateUnreadBadge() {
        if (AppState.unreadFeedbackCount <= 0) {
            unreadText.setVisibility(View.GONE);
        }
        else {
            unreadText.setVisibility(View.VISIBLE);
            unreadText.setText("" + AppState.unreadFeedbackCount);
        }
    }

    /**
     * Disables the three login entry points and the purchase row so repeat taps do nothing while
     * an action is in flight. Both onResume and onWxLogin unlock them again.
     */
    private void setLoginViewsLocked(boolean locked) {
        findViewById(R.id.ll_login).setClickable(!locked);
        findViewById(R.id.iv_avatar).setClickable(!locked);
        findViewById(R.id.tv_username).setClickable(!locked);
        findViewById(R.id.ll_purchase).setClickable(!locked);
    }

    private void refreshLoginState() {
        // User info is drawn only when the helper reports a logged-in user. Otherwise the header
        // keeps its current look until updateUserInfo(null) runs.
        if (WxBillingHelper.getInstance().isLoggedInWithUser()) {
            updateUserInfo(WxBillingHelper.getInstance().getWxUserInfo());
        }
        VipState state = WxBillingHelper.getInstance().getActiveVipState();
        updateVipState(state);
        WxBillingHelper.getInstance().queryVipState();
    }

    /**
     * INVISIBLE rather than GONE keeps the banner's space, so the layout does not shift when the
     * unlock state changes.
     */
    private void updateAdBannerVisibility() {
        if (PurchaseManager.unlocked) {
            adBanner.setVisibility(View.INVISIBLE);
        }
        else {
            adBanner.setVisibility(View.VISIBLE);
        }
    }

    @OnClick({R.id.ll_login, R.id.iv_avatar, R.id.tv_username})
    public void clickLogin() {
        // A direct login click never chains into a restore, so any earlier restore intent is
        // dropped here.
        restoreAfterLogin = false;
        if (WxBillingHelper.getInstance().isLoggedInWithUser()) return;
        // When isPurchased() is false, only a toast is shown and the views are not locked.
        if (!WxBillingHelper.getInstance().isPurchased()) {
            ToastUtils.showShortToast(getString(R.string.no_wx));
            return;
        }
        setLoginViewsLocked(true);
        // The login result comes back as a WxLoginEvent and is handled in onWxLogin.
        WxBillingHelper.getInstance().restoreWxPurchases();
        AnalyticsHelper.logEvent("微信登录");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxLogin(WxLoginEvent event) {
        // Result codes -1 and -2 are skipped. Any other code, such as 0, redraws the header and
        // then either restores or queries VIP state.
        if (event.resultCode != -1 &&
                event.resultCode != -2) {
            updateUserInfo(WxBillingHelper.getInstance().getWxUserInfo());
            if (restoreAfterLogin) clickRestore();
            else WxBillingHelper.getInstance().queryVipState();
            AnalyticsHelper.logEvent("微信登录成功");
        }
        restoreAfterLogin = false;
        // Unlocks the views that clickLogin locked, whether or not the login succeeded.
        setLoginViewsLocked(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxPaid(PayEvent event) {
        // Only resultCode 0 triggers a VIP query. The screen then updates through onVipChanged.
        if (event.resultCode != 0) return;
        WxBillingHelper.getInstance().queryVipState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVipChanged(VipChangedEvent event) {
        // On a failed code the VIP views keep their previous state, and the code is only logged.
        if (event.resultCode != 0) {
            Log.e(TAG, "onVipValid: fail, resultCode=" + event.resultCode);
            return;
        }
        VipState state = WxBillingHelper.getInstance().getActiveVipState();
        updateVipState(state);
    }

    @OnClick(R.id.ll_logout)
    void clickLogout() {
        // The views change only when the WxLogoutEvent reaches onLogout.
        WxBillingHelper.getInstance().startWxLogout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLogout(WxLogoutEvent event) {
        // Passing null to both methods resets the header and tabs to the logged-out look before
        // the fresh VIP query.
        updateVipState(null);
        updateUserInfo(null);
        WxBillingHelper.getInstance().queryVipState();
    }

    @OnClick(R.id.ll_delete)
    void clickDelete() {
        // The single instance is reconfigured on every click, so the text and listener are applied
        // again before each show.
        if (deleteDialog == null) {
            deleteDialog = new InteractDialog(this);
        }
        String text = getString(R.string.delete_ac_tips);

        // The inactive button carries the destructive choice and the active button is cancel, so
        // deletion runs from onInactive.
        deleteDialog.setOptionMode(true)
                .setPanelSize(ScreenUtils.dp2px(290.0F), ScreenUtils.dp2px(200.0F))
                .setContent(text)
                .setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL)
                .setImageTitle(false)
                .setTitleText(getString(R.string.delete_account))
                .setActiveText(getString(R.string.cancel))
                .setInactiveText(getString(R.string.confirm_delete_ac))
                .setListener(new InteractDialog.InteractListener() {
                    @Override
                    public void onInactive() {
                        // The result arrives as a WxDeleteEvent and is handled in onDelete.
                        WxBillingHelper.getInstance().deleteWxAccount();
                    }

                    @Override
                    public void onActive() {
                    }

                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {
                    }
                })
                .show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDelete(WxDeleteEvent event) {
        // Uses the same reset as onLogout: logged-out header, no VIP, then a fresh query.
        updateVipState(null);
        updateUserInfo(null);
        WxBillingHelper.getInstance().queryVipState();
    }

    @OnClick(R.id.ll_restore)
    void clickRestore() {
        // Set before the purchase flow starts, so a login that happens inside the flow is followed
        // by another restore in onWxLogin.
        restoreAfterLogin = true;
        // The callback only logs analytics: onAction logs a login, and onStatusChanged logs only
        // successful restores. The views update through events.
        WxBillingHelper.getInstance().startPurchase(this,
                new WxPayManager.ActionCallback() {
                    @Override
                    public void onStatusChanged(boolean ok) {
                        if (ok) AnalyticsHelper.logEvent("恢复购买成功");
                    }

                    @Override
                    public void onAction() {
                        AnalyticsHelper.logEvent("微信登录");
                    }
                });
        AnalyticsHelper.logEvent("恢复购买");
    }

    /**
     * A null info means logged out: the default avatar and text, the login row shown, and the
     * logout and delete rows hidden. A non-null info loads the avatar with Glide from the
     * HTTPS-normalised URL. The login row becomes INVISIBLE, keeping its space, while logout and
     * delete show.
     */
    private void updateUserInfo(UserInfo info) {
        if (info == null) {
            avatarIv.setImageResource(R.drawable.unlogin);
            userNameTv.setText(getString(R.string.unlogin));

            loginTabLl.setVisibility(View.VISIBLE);
            logoutTabLl.setVisibility(View.GONE);
            deleteTabLl.setVisibility(View.GONE);
            return;
        }
        Glide.with(this).load(UrlUtils.ensureHttps(info.avatar)).into(avatarIv);
        userNameTv.setText(info.nickname);

        loginTabLl.setVisibility(View.INVISIBLE);
        logoutTabLl.setVisibility(View.VISIBLE);
        deleteTabLl.setVisibility(View.VISIBLE);
    }

    private void updateVipState(VipState state) {
        // Active means a non-null state whose "vip" item has not expired. A null state gives the
        // plain label, no time, the VIP tab gone and the restore row shown. An expired state with
        // purchase items gives level_user_plain_1 and also hides the VIP tab.
        boolean active = state != null && !state.isItemExpire("vip");
        String levelStr = getString(R.string.level_user_plain);
        if (active) levelStr = getString(R.string.level_user_vip);
        else if (state != null && state.hasPurchaseItems()) {
            levelStr = getString(R.string.level_user_plain_1);
        }
        userLevelTv.setText(levelStr);

        String timeStr = "";
        if (state != null) timeStr = state.getItemExpiresFormatTime(this, "vip");
        // The prefix is added only to a non-empty time, so a missing expiry stays blank rather
        // than showing a bare label.
        if (!timeStr.equals("")) timeStr = getString(R.string.effective_time) + timeStr;
        vipTabTimeTv.setText(active ? timeStr : "");
        vipTabRl.setVisibility(active ? View.VISIBLE : View.GONE);

        // The restore row is always the opposite of the VIP tab: shown exactly when there is no
        // active VIP.
        restoreTabLl.setVisibility(active ? View.GONE : View.VISIBLE);
    }

    @OnClick(R.id.ll_purchase)
    void clickPurchase() {
        // The row stays disabled until onResume unlocks it after returning from VipActivity, which
        // blocks a double launch.
        findViewById(R.id.ll_purchase).setClickable(false);
        VipActivity.start(this, -1);
    }

    @OnClick(R.id.ll_service)
    void clickService() {
        if (serviceDialog == null) {
            serviceDialog = new InteractDialog(this);
        }
        String textLeft = getString(R.string.contact_email_tip);
        String textRight = getString(R.string.contact_email);
        // The colour span covers only the email. For example, a 10-character tip and a
        // 15-character email give the span [10, 25).
        int start = textLeft.length();
        int end = start + textRight.length();

        String fullText = textLeft + textRight;

        SpannableString content = new SpannableString(fullText);
        // With EXCLUSIVE_EXCLUSIVE, text inserted at either edge of the span does not take the
        // colour.
        content.setSpan(new ForegroundColorSpan(Color.parseColor("#01BBFE")), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        serviceDialog.setOptionMode(true)
                .setPanelSize(ScreenUtils.dp2px(290.0F), ScreenUtils.dp2px(200.0F))
                .setContent(content)
                .setImageTitle(false)
                .setTitleText(getString(R.string.contact_title))
                .setIconRes(R.drawable.icon_subscription)
                .setActiveText(getString(R.string.copy_email))
                .setInactiveText(getString(R.string.cancel))
                .setListener(new InteractDialog.InteractListener() {
                    @Override
                    public void onActive() {
                        // confirm
                        DeviceUtils.copyToClipboard(getString(R.string.contact_email));
                        ToastUtils.showShortToast(getString(R.string.copy_success));
                    }

                    @Override
                    public void onInactive() {
                        // cancel
                    }

                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onCancel() {

                    }
                })
                .show();
    }

    @OnClick(R.id.rl_feedback)
    void clickFeedback() {
        FeedbackManager.getInstance().showFeedbackPage(this);
        // The count is cleared as soon as the feedback page opens. The badge hides on the next
        // onResume.
        AppState.unreadFeedbackCount = 0;
        AnalyticsHelper.logEvent("设置_点击反馈");
    }

    @OnClick(R.id.ll_rate)
    void clickRateUs() {
        AppRater.openMarket(this, getPackageName());
        // The rating is recorded as soon as the market opens, whatever the user does there.
        StatusStore.getInstance().markRated();
        AnalyticsHelper.logEvent("设置_点击评星");
    }

    @OnClick(R.id.ll_subscription)
    void clickSubscription() {
        if (subscriptionDialog == null) {
            subscriptionDialog = new SubInfoDialog(this);
        }
        subscriptionDialog.show();
    }

    @OnClick(R.id.ll_privacy)
    void clickPrivacy() {
        WebViewActivity.start(this, EffectResourceManager.getInstance().getPrivacyUrl());
    }

    @OnClick(R.id.ll_term)
    void clickTerm() {
        WebViewActivity.start(this, EffectResourceManager.getInstance().getUserAgreementUrl());
    }

    @OnClick(R.id.iv_back)
    void clickBack() {
        // Skips finish when the activity is already finishing or destroyed, so repeated back taps
        // during teardown do nothing.
        if (!isFinishing() && !isDestroyed()) {
            finish();
        }
    }

    /**
     * Only dialogs that are currently showing are dismissed and nulled. A hidden dialog keeps its
     * reference.
     */
    private void dismissDialogs() {
        if (serviceDialog != null && serviceDialog.isShowing()) {
            serviceDialog.dismiss();
            serviceDialog = null;
        }
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
            tipDialog = null;
        }
        if (subscriptionDialog != null && subscriptionDialog.isShowing()) {
            subscriptionDialog.dismiss();
            subscriptionDialog = null;
        }
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        View decorView = getWindow().getDecorView();
        // The navigation bar is hidden again on every resume.
        ViewUtils.hideNavigationBar(decorView);
        // Unlocks any views that clickLogin or clickPurchase left disabled before the user moved
        // away.
        setLoginViewsLocked(false);

        updateAdBannerVisibility();
        updateUnreadBadge();

        // Re-queries when the helper reports a VIP change. The result arrives as a
        // VipChangedEvent.
        if (WxBillingHelper.getInstance().isVipChanged()) {
            WxBillingHelper.getInstance().queryVipState();
        }
        // After a completed login callback, clears the helper's VIP-changed flag and redraws the
        // header from its stored user info.
        if (WxBillingHelper.getInstance().isLoginCallbackDone()) {
            WxBillingHelper.getInstance().resetVipChangedState();
            updateUserInfo(WxBillingHelper.getInstance().getWxUserInfo());
        }
    }

    private void initViews() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop pair up, so the @Subscribe handlers run
        // only while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before super.onDestroy, so none is left attached to the window
        // being torn down.
        dismissDialogs();
        ExposureTracker.release();
        super.onDestroy();
    }
}
