/*
 * Gates app start-up: it finishes at once for a duplicate launch or a device whose native library
 * did not load. Otherwise it shows an intro dialog on a first launch and, if the agreement was
 * never accepted, a consent dialog. Agreeing in the consent dialog initialises the SDKs, starts
 * background setup and records acceptance. Confirming the intro, or passing both gates, schedules
 * a delayed check that opens MainActivity and finishes this screen. The two dialog fields are
 * shared so consent handling can tell whether the intro will drive navigation, and so onDestroy
 * can dismiss whatever is still showing.
 */
package com.prilaren.indie.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AndroidRuntimeException;
import android.view.View;

import com.prilaren.indie.App;
import com.prilaren.indie.AdConfigFactory;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.config.MediaStorage;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.config.AnalyticsHelper;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.dialog.InteractDialog;
import com.prilaren.indie.dialog.SplashDialog;
import com.prilaren.indie.util.ViewUtils;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.util.DeviceUtils;
import com.prilaren.indie.util.ToastUtils;
import com.prilaren.indie.wx.WxBillingHelper;
import com.prilaren.utils.ThreadUtil;
import com.ryzenrise.indie.cn.R;

public class SplashActivity extends BaseActivity{

    private InteractDialog permissionDialog;
    private SplashDialog startupDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isTaskRoot()) { // 防止app重复启动栈
            finish();
            return;
        }

        // Without the native library the app cannot run, so it exits with a toast before any
        // layout is set.
        if (!App.nativeLoaded) {
            ToastUtils.showLongToast("This device is not supported by the app");
            finish();
            return;
        }

        ViewUtils.initWindow(this);
        setContentView(R.layout.activity_splash);

        // On a first launch the intro is shown and the consent dialog may open over it. Navigation
        // then waits for the intro's confirmation, so nothing else runs here.
        if (showStartupDialog()) {
            ensureWxAuthorized();
            // onStartupConfirmed will run after the startup dialog is confirmed
            return;
        }

        // Without acceptance the consent dialog takes over, and its agree handler does the
        // initialisation and navigation below.
        if (!ensureWxAuthorized()) {
            return;
        }

        com.prilaren.SdkInitializer.init(App.appContext, AdConfigFactory.createConfig(App.appContext));
        runInitTasks();
        scheduleMainCheck(0);
    }

    private boolean showStartupDialog() {
        boolean firstLaunch = StatusStore.getInstance().isFirstLaunch();
        if (!firstLaunch) {
            return false;
        }

        startupDialog = new SplashDialog(this);
        startupDialog.show();
        startupDialog.setListener(this::onStartupConfirmed);
        return true;
    }

    private void onStartupConfirmed() {
        scheduleMainCheck(0);
    }

    private boolean ensureWxAuthorized() {
        boolean agreementAccepted = WxBillingHelper.getInstance().isAgreementAccepted();
        if (!agreementAccepted) {
            showPrivacyDialog();
            return false;
        }

        return true;
    }

    // Consent dialog with links to the privacy policy and the terms of use
    public void showPrivacyDialog() {
        permissionDialog = new InteractDialog(this);

        String content = getString(R.string.app_grant_tip);
        String privacyPolicy = getString(R.string.privacy_policy_name);
        // indexOf returns -1 when the name is absent; clamping to 0 then marks the first
        // name-length characters instead of passing a negative start to setSpan. For example, a
        // 14-character name found at index 5 gives the span 5 to 19.
        int start1 = Math.max(0, content.indexOf(privacyPolicy));
        int end1 = start1 + privacyPolicy.length();
        SpannableString policy = new SpannableString(content);
        policy.setSpan(new ForegroundColorSpan(Color.parseColor("#01BBFE")), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        policy.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.start(SplashActivity.this, EffectResourceManager.getInstance().getPrivacyUrl());
            }
        }, start1, end1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        String terms = getString(R.string.term_of_user_name);
        int start2 = Math.max(0, content.indexOf(terms));
        int end2 = start2 + terms.length();
        policy.setSpan(new ForegroundColorSpan(Color.parseColor("#01BBFE")), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        policy.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.start(SplashActivity.this, EffectResourceManager.getInstance().getUserAgreementUrl());
            }
        }, start2, end2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        int width = ScreenUtils.dp2px(300.0F);
        // Caps the panel at 600dp but never taller than the screen, so on a short screen the panel
        // takes the full screen height.
        int height = Math.min(ScreenUtils.dp2px(600.0F), ScreenUtils.getScreenHeight());
        permissionDialog.setOptionMode(true)
                .setPanelSize(width, height)
                .setContent(policy)
                .setImageTitle(false)
                .setIconRes(-1)
                .setTitleText(getString(R.string.app_grant_title))
                .setActiveText(getString(R.string.agree))
                .setInactiveText(getString(R.string.disagree))
                .setListener(new InteractDialog.InteractListener() {
                    @Override
                    public void onActive() {
                        // The SDKs are initialised and background setup is started before the
                        // acceptance is stored.
                        com.prilaren.SdkInitializer.init(App.appContext, AdConfigFactory.createConfig(App.appContext));
                        runInitTasks();
                        WxBillingHelper.getInstance().acceptAgreement();
                        AnalyticsHelper.logEvent("permission_yes");
                        if (startupDialog == null) { // on a first launch the intro's Start goes on
                            scheduleMainCheck(0);
                        }
                    }

                    @Override
                    public void onInactive() {
                        // Refusing consent exits the app; the event is logged after the exit call.
                        DeviceUtils.exitApp();
                        AnalyticsHelper.logEvent("permission_no");
                    }

                    @Override
                    public void onConfirm() {

                    }

                    @Override
                    public void onCancel() {

                    }
                }).show();
        AnalyticsHelper.logEvent("permission_popup");
    }

    /**
     * Assigns the application context if it is still null, then runs the check after a 200 ms
     * delay through ThreadUtil.
     */
    private void scheduleMainCheck(int checkCount) {
        if (App.appContext == null) {
            App.appContext = getApplicationContext();
        }
        ThreadUtil.postDelayed(() -> enterMainWhenReady(checkCount), 200L);
    }

    private void enterMainWhenReady(int checkCount) {
        // Retries every 200 ms while the context is null. checkCount goes from 0 to 10, so there
        // are at most eleven checks (about 2.2 s) before MainActivity is opened regardless.
        if (App.appContext == null && checkCount < 10) {
            scheduleMainCheck(checkCount + 1);
            return;
        }

        startMainActivity();
    }

    private void startMainActivity() {
        // An AndroidRuntimeException from the launch is swallowed, and this screen finishes either
        // way.
        try {
            startActivity(new Intent(this, MainActivity.class));
        } catch (AndroidRuntimeException ignored) {
        }
        finish();
    }

    /**
     * Each field is cleared after its dialog is dismissed, so a later call skips it.
     */
    private void dismissDialogs() {
        if (startupDialog != null && startupDialog.isShowing()) {
            startupDialog.dismiss();
            startupDialog = null;
        }

        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    private void runInitTasks() {
        ThreadUtil.runBackground(SplashActivity::initSdks);
    }

    /**
     * Runs on a background thread through runInitTasks. It clears the temporary media directory,
     * then initialises billing with the app context, then initialises the remote configs.
     */
    private static void initSdks() {
        MediaStorage.clearTempDir();
        WxBillingHelper.getInstance().init(App.appContext);
        RemoteConfigManager.getInstance().initConfigs();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps a dialog window from outliving its activity.
        dismissDialogs();
        super.onDestroy();
    }
}
