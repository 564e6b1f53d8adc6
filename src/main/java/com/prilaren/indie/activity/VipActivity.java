/*
 * Shows a subscription screen made of an auto-scrolling strip of promo images, three plan cards
 * priced from remote config or string resources, a confirm button that requests the chosen
 * product, a restore flow and an optional rate-to-unlock panel. Clicking a plan card stores a
 * product ID, and clickConfirm passes it to WxBillingHelper. Payment and login results come back
 * as EventBus events, which are received only between onStart and onStop. The confirm and restore
 * buttons become unclickable while a request is pending and clickable again on a result or in
 * onResume. A successful payment is logged to analytics by product and by the caller-supplied
 * type.
 */
package com.prilaren.indie.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.prilaren.rating.AppRater;
import com.prilaren.feedback.FeedbackManager;
import com.prilaren.indie.adapter.VipImageAdapter;
import com.prilaren.indie.bean.PriceConfig;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.dialog.SubInfoDialog;
import com.prilaren.indie.dialog.TipDialog;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.ViewUtils;
import com.prilaren.indie.view.SmartRecyclerView;
import com.prilaren.indie.wx.WxBillingHelper;
import com.prilaren.indie.wx.event.PayEvent;
import com.prilaren.indie.wx.event.WxLoginEvent;
import com.prilaren.wx.wechatpay1.WxPayManager;
import com.prilaren.wx.wxbillingdialog.BaseBillingActivity;
import com.ryzenrise.indie.cn.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipActivity extends BaseBillingActivity{
    @BindView(R.id.rv_images)       SmartRecyclerView imagesRv;
    @BindView(R.id.cl_sub_monthly)  ConstraintLayout subMonthlyCl;
    @BindView(R.id.cl_sub_yearly)   ConstraintLayout subYearlyCl;
    @BindView(R.id.cl_sub_onetime)  ConstraintLayout purOneTimeCl;
    @BindView(R.id.tv_confirm) TextView confirmTv;
    /**
     * Set when the user taps the review button; together with stopped, it tells onResume that the
     * user left for the market and came back.
     */
    private boolean rated = false;
    private TipDialog thankDialog;
    private SubInfoDialog feedbackDialog;
    private boolean touchingImages;
    /**
     * Pixels scrolled per tick; at one pixel every 15 ms the strip moves about 66 px per second.
     */
    private int scrollStep = 1;
    /**
     * The type extra from start(), or -1 when it is absent; it picks the analytics event in
     * unlockFeatures and decides whether clickBack sets a result.
     */
    private int vipType = -1;
    private VipImageAdapter imagesAdapter;

    /**
     * The type travels as the "type" extra, which onCreate reads back into vipType.
     */
    public static void start(Activity activity, int type) {
        Intent intent = new Intent(activity, VipActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Removing this saved key before super.onCreate keeps the framework from recreating
        // fragments out of saved state when the activity is restored.
        if (savedInstanceState != null) {
            String FRAGMENTS_TAG = "android:support:fragments";
            savedInstanceState.remove(FRAGMENTS_TAG);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        getWindow().setBackgroundDrawable(null);
        ButterKnife.bind(this);
        vipType = getIntent().getIntExtra("type", -1);

        initViews();
        updatePrices();

        // 稍后默认选中年度定价
        subYearlyCl.postDelayed(this::autoSelectYearly, 40);
        // 等顶部区域布局完成后，再判断是否显示评星面板
        findViewById(R.id.top_zone).post(this::showReviewIfNeeded);
    }

    /**
     * Posted from onCreate, so it can run after the activity has begun finishing; the guard skips
     * the click in that case. callOnClick runs the bound clickSubYearly, which sets
     * selectedProductId to the yearly product.
     */
    private void autoSelectYearly(){
        if (isDestroyed() || isFinishing()) {
            return;
        }
        subYearlyCl.callOnClick();
    }

    /**
     * Runs only after top_zone has been laid out, because showReviewPanel copies that view's
     * height, which would still read 0 before layout.
     */
    private void showReviewIfNeeded(){
        if (isDestroyed() || isFinishing()) {
            return;
        }
        showReviewIfEligible();
    }

    private void initViews() {
        imagesAdapter = new VipImageAdapter();
        imagesRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        imagesRv.setHasFixedSize(true);
        imagesRv.setSpeed(0.2f);
        imagesRv.setAdapter(imagesAdapter);
        ((SimpleItemAnimator)imagesRv.getItemAnimator()).setSupportsChangeAnimations(false);
        imagesAdapter.addImage(R.drawable.vip_ad1, getString(R.string.vip_tip1));
        imagesAdapter.addImage(R.drawable.vip_ad2, getString(R.string.vip_tip2));
        imagesAdapter.addImage(R.drawable.vip_ad3, getString(R.string.vip_tip3));
        imagesAdapter.addImage(R.drawable.vip_ad4, getString(R.string.vip_tip4));
        imagesAdapter.addImage(R.drawable.vip_ad5, getString(R.string.vip_tip5));
        imagesAdapter.notifyDataSetChanged();

        findViewById(R.id.root_rl).setVisibility(View.VISIBLE);
        setupBulletTip();
        // Starts the auto-scroll loop 600 ms after setup; the touch handlers pause it and start it
        // again.
        startAutoScroll(600);
        setupTouchListeners();
        setupSubTip();
    }

    // 给项目符号着色（最后一个字符除外）
    private void setupBulletTip() {
        String text = getString(R.string.up_to_pro_tip);
        SpannableString span = new SpannableString(text);
        int idx = 0;
        // Each pass finds the next bullet and colors only that one character. In "• A • B" the
        // bullets at 0 and 4 are both colored, while in "A •" the bullet at index 2 gets end 3,
        // which equals the length, so it is skipped.
        while (idx >= 0 && idx < text.length()) {
            idx = text.indexOf("\u2022", idx);
            if (idx < 0) {
                break;
            }
            int end = idx + 1;
            if (end < text.length()) {
                span.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#FFCF4C")),
                    idx, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
            // Continuing from end moves past the bullet just handled, so indexOf never returns the
            // same position twice and the loop always ends.
            idx = end;
        }
        TextView tip = findViewById(R.id.tv_up_tip);
        tip.setText(span);
    }

    // 底部订阅说明里的两个可点击链接
    private void setupSubTip() {
        try {
            String subBtn = getString(R.string.sub_bottom_tip_sub_btn);
            String feedbackBtn = getString(R.string.sub_bottom_tip_feedback_btn);
            String subTip = getString(R.string.sub_bottom_tip);

            // The tip resource receives the two link labels as format arguments; the labels are
            // then located in the formatted text to place the spans.
            String subTipString = String.format(subTip, subBtn, feedbackBtn);

            SpannableString span = new SpannableString(subTipString);

            // If a label is not found, indexOf gives -1 and Math.max moves the span start to 0, so
            // the span covers the first characters of the text instead of throwing on a negative
            // index.
            int start = Math.max(0, subTipString.indexOf(subBtn));
            int end = start + subBtn.length();
            // subBtn跳转
            span.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Tapping the first label opens the SubInfoDialog created in
                    // showFeedbackDialog.
                    showFeedbackDialog();
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#20BBF5")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            start = Math.max(0, subTipString.indexOf(feedbackBtn));
            end = start + feedbackBtn.length();
            // 反馈跳转
            span.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    FeedbackManager.getInstance().showFeedback(VipActivity.this);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.parseColor("#20BBF5")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            TextView subTv = findViewById(R.id.tv_sub_tip);
            // LinkMovementMethod is what makes the ClickableSpans react to taps; without it the
            // text would only show the colors.
            subTv.setMovementMethod(LinkMovementMethod.getInstance());
            subTv.setText(span);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showFeedbackDialog() {
        // Created on the first tap and reused on later taps; dismissDialogs clears it only if it
        // is showing at destroy time.
        if (feedbackDialog == null) {
            feedbackDialog = new SubInfoDialog(this);
        }
        feedbackDialog.show();
    }

    /**
     * A single Runnable instance lets removeCallbacks in startAutoScroll cancel a pending step
     * before it posts again, so this loop keeps at most one step queued.
     */
    private final Runnable autoScrollRunnable = this::autoScrollStep;

    private void startAutoScroll(long delay) {
        imagesRv.removeCallbacks(autoScrollRunnable);
        imagesRv.postDelayed(autoScrollRunnable, delay);
    }

    /**
     * Each step scrolls scrollStep pixels and reschedules itself after 15 ms; returning early
     * while touchingImages is set ends the loop until a touch handler restarts it.
     */
    private void autoScrollStep() {
        if (touchingImages) return;

        if(isDestroyed() || isFinishing()) {
            return;
        }

        imagesRv.scrollBy(scrollStep, 0);

        startAutoScroll(15);
    }

    private void setupTouchListeners() {
        imagesRv.setOnTouchListener(this::onImagesTouch);
        findViewById(R.id.view_scroller).setOnTouchListener(this::onScrollerTouch);
    }

    private boolean onImagesTouch(View view, MotionEvent event) {
        // Any action other than ACTION_UP, a cancel included, marks the strip as touched; an UP
        // clears the flag and resumes scrolling after 100 ms. Returning false leaves the event to
        // the list's own scrolling.
        touchingImages = !(event.getAction() == MotionEvent.ACTION_UP);
        if (!touchingImages) startAutoScroll(100);
        return false;
    }

    /**
     * Covers a drag that starts on the strip and is released outside its vertical bounds. For a
     * strip at screen y 300 with height 200, an UP at raw y 520 counts as outside and restarts
     * scrolling, while one at 450 does not.
     */
    private boolean onScrollerTouch(View view, MotionEvent event) {
        int[] loc = new int[2];
        imagesRv.getLocationOnScreen(loc);
        boolean notInBounds = event.getRawY() > loc[1] + imagesRv.getHeight() || event.getRawY() < loc[1];
        if (notInBounds && touchingImages && (event.getAction() == MotionEvent.ACTION_UP)) {
            touchingImages = false;
            startAutoScroll(100);
        }
        return false;
    }


    /**
     * Set on each eligibility check, and read by unlockFeatures to log the review variant of the
     * purchase events.
     */
    private boolean reviewShown;
    // 满足条件时显示评星面板
    private boolean showReviewIfEligible() {
        // 幸运数小于配置的比例、未处于试用期且配置已加载
        if (PurchaseManager.getLuckyNum() < RemoteConfigManager.getInstance().getRate()
                && !PurchaseManager.isFreeTrialActive() && RemoteConfigManager.getInstance().isConfigLoaded()) {
            reviewShown = true;
            showReviewPanel();
            AnalyticsHelper.logEvent("\u8bc4\u661f_\u8bc4\u661f\u5f39\u51fa");
        } else {
            reviewShown = false;
        }
        return reviewShown;
    }

    private boolean stopped = false;
    private boolean paid = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means that pay and login events
        // posted while the activity is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Records that the activity left the foreground, so onResume can tell a return from the
        // market apart from a plain resume.
        stopped = true;
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewUtils.initWindow(this);
        // Passing false makes confirm and restore clickable again, undoing any disable left by a
        // pending request.
        setButtonsEnabled(false);
        // Both flags are needed, because rated is set before the market opens and only a following
        // onStop and onResume show that the user actually left and came back. The reward is then 7
        // VIP days.
        if (rated && stopped) {
            showRateSuccessDialog();
            // 评星解锁
            WxBillingHelper.getInstance().grantVipDays(7);
        }
        // Cleared on every resume so that the next return needs a fresh onStop.
        stopped = false;
    }

    // 评星解锁成功
    private void showRateSuccessDialog() {
        // Built once and reused; the callback passed to it finishes the activity.
        if (thankDialog == null) {
            thankDialog = new TipDialog(this);
        }

        thankDialog.setSize(ScreenUtils.dp2px(290.0F), ScreenUtils.dp2px(234.0F))
                .setTitle(getString(R.string.thankful))
                .setTipText(getString(R.string.rated_suc_tip))
                .setOkText(getString(R.string.start_free_trail))
                .setCallback(this::exit)
                .show();
    }

    private void exit() {
        finish();
    }

    private void showReviewPanel() {
        ConstraintLayout lytRoot = findViewById(R.id.cl_review_panel);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) lytRoot.getLayoutParams();
        // Copies top_zone's measured height onto the panel's layout params so that the panel
        // matches that area.
        params.height = findViewById(R.id.top_zone).getHeight();
        lytRoot.setLayoutParams(params);
        lytRoot.setVisibility(View.VISIBLE);
        findViewById(R.id.tv_subscribe).setVisibility(View.VISIBLE);

        findViewById(R.id.tv_go_review).setOnClickListener(this::onGoReviewClick);
    }

    private void onGoReviewClick(View view) {
        // Opens the market for this app's package, records the rating in StatusStore and sets
        // rated, which onResume turns into the reward after the user returns.
        AppRater.openMarket(this, getPackageName());
        StatusStore.getInstance().markRated();
        rated = true;
        AnalyticsHelper.logEvent("\u8bc4\u661f_\u8bc4\u661f\u89e3\u9501");
    }

    /******** buttons *********/
    private void clearPlanSelection() {
        subMonthlyCl.setSelected(false);
        subYearlyCl.setSelected(false);
        purOneTimeCl.setSelected(false);
    }

    // 参数为 true 时按钮不可点击
    private void setButtonsEnabled(boolean disabled) {
        boolean clickable = !disabled;
        findViewById(R.id.tv_confirm).setClickable(clickable);
        findViewById(R.id.tv_restore).setClickable(clickable);
    }

    /**
     * Null until a plan card is clicked; clickConfirm ignores taps while it is empty, and
     * unlockFeatures maps it to an analytics bucket.
     */
    private String selectedProductId;
    @OnClick(R.id.cl_sub_monthly) void clickSubMonthly() {
        selectedProductId = "indie_mon_vip_38e6841efeb0aa2d";
        // Clearing all three cards first leaves exactly one card selected after each plan click.
        clearPlanSelection();
        subMonthlyCl.setSelected(true);
        confirmTv.setAlpha(1f);
    }

    @OnClick(R.id.cl_sub_yearly) void clickSubYearly() {
        selectedProductId = "indie_year_vip_0feb59e185a1d260";
        clearPlanSelection();
        subYearlyCl.setSelected(true);
        confirmTv.setAlpha(1f);
    }

    @OnClick(R.id.cl_sub_onetime) void clickPurOneTime() {
        selectedProductId = "indie_forever_vip_5bb9b9f931b21c45";
        clearPlanSelection();
        purOneTimeCl.setSelected(true);
        confirmTv.setAlpha(1f);
    }

    private void updatePrices() {
        String monthlyPrice;
        String yearlyPrice;
        String oneTimePrice;
        // A remote PriceConfig takes priority when present; otherwise the bundled string resources
        // supply all three prices. Each price gets the same currency prefix, so a config
        // monthlyPrice of "18" displays as that sign followed by 18.
        PriceConfig config = RemoteConfigManager.getInstance().getPriceConfig();
        if (config != null) {
            monthlyPrice = "\u00a5" + config.monthlyPrice;
            yearlyPrice = "\u00a5" + config.yearlyPrice;
            oneTimePrice = "\u00a5" + config.onetimePrice;
        } else {
            monthlyPrice = "\u00a5" + getString(R.string.monthly_vip_price);
            yearlyPrice = "\u00a5" + getString(R.string.yearly_vip_price);
            oneTimePrice = "\u00a5" + getString(R.string.onetime_vip_price);
        }
        TextView tvMon = findViewById(R.id.tv_monthly_price);
        tvMon.setText(monthlyPrice);
        TextView tvYear = findViewById(R.id.tv_yearly_price);
        tvYear.setText(yearlyPrice);
        TextView tvOneTime = findViewById(R.id.tv_onetime_price);
        tvOneTime.setText(oneTimePrice);
    }

    // 订阅
    @OnClick(R.id.tv_confirm) void clickConfirm() {
        // Taps do nothing until a plan is chosen; after a request the buttons stay disabled until
        // a PayEvent arrives or the activity resumes.
        if (TextUtils.isEmpty(selectedProductId)) return;

        setButtonsEnabled(true);
        WxBillingHelper.getInstance().requestGoodDetails(selectedProductId);
    }

    // 登陆信息
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxLogin(WxLoginEvent event) {
        // A resultCode of -1 is ignored; any other login result immediately runs the restore flow.
        if (event.resultCode == -1) return;

        clickRestore();
        AnalyticsHelper.logEvent("\u5fae\u4fe1\u767b\u5f55\u6210\u529f");
    }

    // 微信支付
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxPaid(PayEvent event) {
        // The buttons are re-enabled for every pay result, failed ones included, before the early
        // return on a non-zero code.
        setButtonsEnabled(false);

        if (event.resultCode != 0) return;

        // isUnlock is inherited from BaseBillingActivity; paid lets clickBack return RESULT_OK to
        // callers of type 1.
        isUnlock = true;
        paid = true;

        // 支付完成，查询vip
        WxBillingHelper.getInstance().queryVipState();

        // Analytics uses the product that was selected on this screen at the moment the payment
        // result arrived.
        unlockFeatures(vipType, selectedProductId);
    }

    // 恢复订阅
    @OnClick(R.id.tv_restore) void clickRestore() {
        // The buttons stay disabled until the callback reports a status change, and restoreButtons
        // is posted to the UI thread because it changes views.
        setButtonsEnabled(true);
        WxBillingHelper.getInstance().startPurchase(this, new WxPayManager.ActionCallback() {
            @Override
            public void onAction() {
                AnalyticsHelper.logEvent("\u5fae\u4fe1\u767b\u5f55");
            }
            @Override public void onStatusChanged(boolean ok) {
                if (ok) AnalyticsHelper.logEvent("\u6062\u590d\u8d2d\u4e70\u6210\u529f");
                runOnUiThread(this::restoreButtons);
            }
            private void restoreButtons() {
                setButtonsEnabled(false);
            }
        });
        AnalyticsHelper.logEvent("\u6062\u590d\u8d2d\u4e70");
    }

    // 统计解锁事件
    private void unlockFeatures(int type, String productId) {
        // Switching on a null String throws NullPointerException, so null becomes the empty
        // string, which matches no case and leaves id at -1.
        if (productId == null) productId = "";

        String priceString = "";

        int id = -1;
        switch (productId){
            // 去水印
            case "indie_removead_54d8b00f793edbce":
                id = 0;
                break;
            // 月订阅
            case "indie_mon_vip_38e6841efeb0aa2d":
                id = 1;
                break;
            // 年订阅
            case "indie_year_vip_0feb59e185a1d260":
                id = 2;
                break;
            // 一次解锁
            case "indie_forever_vip_5bb9b9f931b21c45":
                id = 3;
                break;
        }

        // Unknown products return without logging anything. A known product logs its event, using
        // the review variant when reviewShown is set, and sets priceString to a period label for
        // the type event below. For example, the yearly product with reviewShown false logs the
        // plain yearly event, then a type-2 caller also gets an event formatted with the yearly
        // label.
        switch (id) {
            case 0:
                // 水印去解锁
                AnalyticsHelper.logEvent("\u5185\u8d2d_\u6c34\u5370\u89e3\u9501");
                break;
            case 1:
                if (reviewShown) {
                    AnalyticsHelper.logEvent("\u8bc4\u661f_\u6708\u8ba2\u9605\u89e3\u9501");
                } else {
                    AnalyticsHelper.logEvent("\u5185\u8d2d_\u6708\u8ba2\u9605\u89e3\u9501");
                }
                priceString = "\u6708";
                break;
            case 2:
                if (reviewShown) {
                    AnalyticsHelper.logEvent("\u8bc4\u661f_\u5e74\u8ba2\u9605\u89e3\u9501");
                } else {
                    AnalyticsHelper.logEvent("\u5185\u8d2d_\u5e74\u8ba2\u9605\u89e3\u9501");
                }
                priceString = "\u5e74";
                break;
            case 3:
                AnalyticsHelper.logEvent("\u5185\u8d2d_\u4e00\u6b21\u89e3\u9501");
                if (reviewShown) {
                    AnalyticsHelper.logEvent("\u8bc4\u661f_VIP\u89e3\u9501");
                } else {
                    AnalyticsHelper.logEvent("\u5185\u8d2d_VIP\u89e3\u9501");
                }
                priceString = "\u6c38\u4e45";
                break;
            default:
                return;
        }

        // Only types 1 through 11 produce a type-specific event, so the default -1 from an intent
        // without the extra logs none here.
        if (type == 2) {
            AnalyticsHelper.logUserEvent(String.format("\u5185\u8d2d_\u7167\u76f8\u673a\u6ee4\u955c\u89e3\u9501%s\u8ba2\u9605", priceString), "1.9.4");
        } else if (type == 3) {
            AnalyticsHelper.logUserEvent(String.format("\u5185\u8d2d_\u7167\u76f8\u673a\u7279\u6548\u89e3\u9501%s\u8ba2\u9605", priceString), "1.9.4");
        } else if (type == 4) {
            AnalyticsHelper.logUserEvent(String.format("\u5185\u8d2d_\u7f16\u8f91\u9875\u7279\u6548\u89e3\u9501%s\u8ba2\u9605", priceString), "1.9.4");
        } else if (type == 5) {
            AnalyticsHelper.logUserEvent(String.format("\u5185\u8d2d_\u7f16\u8f91\u9875\u6ee4\u955c\u89e3\u9501%s\u8ba2\u9605", priceString), "1.9.4");
        } else if (type == 6) {
            AnalyticsHelper.logUserEvent(String.format("\u5185\u8d2d_\u7f16\u8f91\u9875\u97f3\u4e50\u89e3\u9501%s\u8ba2\u9605", priceString), "1.9.4");
        } else if (type == 7) {
            AnalyticsHelper.logUserEvent(String.format("\u5185\u8d2d_\u6587\u5b57\u5b57\u4f53\u89e3\u9501%s\u8ba2\u9605", priceString), "1.9.4");
        } else if (type == 8) {
            AnalyticsHelper.logUserEvent(String.format("\u5185\u8d2d_\u6587\u5b57\u52a8\u6548\u89e3\u9501%s\u8ba2\u9605", priceString), "1.9.4");
        } else if (type == 9) {
            AnalyticsHelper.logUserEvent(String.format("\u5185\u8d2d_\u9996\u9875\u9876\u90e8_\u89e3\u9501%s\u8ba2\u9605", priceString), "1.9.4");
        } else if (type == 10) {
            AnalyticsHelper.logUserEvent(String.format("\u5185\u8d2d_\u65b0\u8bbe\u7f6e\u9875\u5361\u7247_\u89e3\u9501%s\u8ba2\u9605", priceString), "1.9.4");
        } else if (type == 1) {
            AnalyticsHelper.logUserEvent(String.format("\u5185\u8d2d_\u4fdd\u5b58\u9875\u6c34\u53702\u89e3\u9501%s\u8ba2\u9605", priceString), "1.9.5");
        } else if (type == 11) {
            AnalyticsHelper.logUserEvent(String.format("\u5185\u8d2d_\u8bbe\u7f6e\u9875\u6c34\u5370\u89e3\u9501%s\u8ba2\u9605", priceString), "1.9.5");
        }
        // Logged in addition to any type event whenever PurchaseManager reports a valid trial,
        // whatever the type.
        if (PurchaseManager.isVipTrialValid()) {
            AnalyticsHelper.logUserEvent(String.format("\u8bc4\u661f_\u5185\u8d2d%s\u8ba2\u9605\u89e3\u9501", priceString), "1.9.9");
        }
    }

    @OnClick(R.id.iv_back) void clickBack() {
        // Only a type-1 caller whose payment succeeded on this screen gets RESULT_OK; every other
        // exit finishes with the default result.
        if (vipType == 1 && paid) {
            setResult(RESULT_OK, new Intent(this, SaveActivity.class));
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Routing the system back key through clickBack keeps the result logic in one place.
        clickBack();
    }

    private void dismissDialogs(){
        // Only dialogs that are still showing are dismissed and cleared, so none stays attached to
        // the window of the activity being destroyed.
        if (thankDialog!=null && thankDialog.isShowing()){
            thankDialog.dismiss();
            thankDialog = null;
        }

        if (feedbackDialog!=null && feedbackDialog.isShowing()){
            feedbackDialog.dismiss();
            feedbackDialog = null;
        }

    }

    @Override
    protected void onDestroy() {
        dismissDialogs();

        super.onDestroy();
    }
}
