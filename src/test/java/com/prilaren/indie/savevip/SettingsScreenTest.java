/*
 * Drives the settings screen as a user would: start the app, tap the home settings icon, then
 * check view text and visibility, the dialogs shown, the activities started, and the clipboard and
 * store state. Every read goes through AppDriver.onMain, so views and dialogs are touched on the
 * main thread. Logged-in state is written straight into WxLocalCache. The tests then back out and
 * reopen settings, so a new SettingActivity is built with that state.
 */
package com.prilaren.indie.savevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.prilaren.feedback.FeedbackActivity;
import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.SettingActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.activity.WebViewActivity;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.dialog.InteractDialog;
import com.prilaren.indie.dialog.SubInfoDialog;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.indie.wx.WxLocalCache;
import com.prilaren.wx.wechatpay1.bean.UserInfo;
import com.prilaren.wx.wxbillingdialog.LoadingDialog2;
import com.prilaren.wx.wxbillingdialog.WxLoginFeedbackDialog;
import com.ryzenrise.indie.cn.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** The settings screen, reached from the home screen's settings icon. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest extends AppTest {

    /**
     * Returns the SettingActivity that AppDriver waits for after the tap, not the MainActivity it
     * started from, so callers act on the settings screen.
     */
    private SettingActivity openSettings() {
        MainActivity main = AppDriver.startApp();
        AppDriver.click(main, R.id.iv_menu_setting);
        return AppDriver.waitFor(SettingActivity.class);
    }

    private static int visibility(Activity a, int id) {
        // An id missing from the layout makes findViewById return null, and this throws a
        // NullPointerException instead of returning a value.
        return AppDriver.onMain(() -> a.findViewById(id).getVisibility());
    }

    private static String text(Activity a, int id) {
        return AppDriver.onMain(() -> ((TextView) a.findViewById(id)).getText().toString());
    }

    /**
     * Returns the last matching dialog in shown order, because each later match overwrites found,
     * or null when none matches.
     */
    private static <T extends Dialog> T shown(Class<T> cls) {
        return AppDriver.onMain(() -> {
            T found = null;
            // The shown list also keeps dialogs that were dismissed since. That lets a test find
            // the loading dialog after it has closed and assert it is no longer showing.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (cls.isInstance(d)) found = cls.cast(d);
            }
            return found;
        });
    }

    /** The latest started intent that matches the action (or the class), searching all recorded. */
    static Intent started(String action, Class<?> cls) {
        // getNextStartedActivity removes each intent as it reads it, so this drains the recorded
        // starts: a second call only sees intents started after the first.
        return AppDriver.onMain(() -> {
            Intent found = null;
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // With an action given, cls is ignored, as in started(ACTION_VIEW, null). Without
                // one, only intents with a component whose class name equals cls match, so
                // implicit intents never match in that mode.
                boolean match = action != null ? action.equals(i.getAction())
                        : i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName());
                if (match) found = i;
            }
            return found;
        });
    }

    @Test
    public void showsTheLoggedOutPlainUserWithRestore() {
        SettingActivity s = openSettings();
        assertEquals(s.getString(R.string.unlogin), text(s, R.id.tv_username));
        assertEquals(s.getString(R.string.level_user_plain), text(s, R.id.tv_level));
        assertEquals(View.VISIBLE, visibility(s, R.id.ll_login));
        assertEquals(View.GONE, visibility(s, R.id.ll_logout));
        assertEquals(View.GONE, visibility(s, R.id.rl_vip_tab));
        assertEquals(View.VISIBLE, visibility(s, R.id.ll_restore));
        assertEquals(View.VISIBLE, visibility(s, R.id.adBanner));
    }

    @Test
    public void loginWithoutWeChatToastsAndLogoutOrDeleteEndLoggedOut() {
        SettingActivity s = openSettings();
        AppDriver.click(s, R.id.ll_login);
        // The login tap does not start a login here; it only shows the no_wx toast, read back as
        // the latest toast.
        assertEquals(s.getString(R.string.no_wx), AppDriver.lastToast());

        // A login kept from an earlier session: the screen shows the user until logout.
        s = reopenLoggedIn(s);
        assertEquals("Lin", text(s, R.id.tv_username));
        assertEquals(View.VISIBLE, visibility(s, R.id.ll_logout));
        // Logout clears both the shown name and the cached login flag checked just below.
        AppDriver.click(s, R.id.ll_logout);
        assertEquals(s.getString(R.string.unlogin), text(s, R.id.tv_username));
        assertEquals(View.GONE, visibility(s, R.id.ll_logout));
        assertFalse(WxLocalCache.getInstance().isLoggedIn());

        // Logged in again, so the delete row has an account to act on.
        s = reopenLoggedIn(s);
        AppDriver.click(s, R.id.ll_delete);
        InteractDialog confirm = shown(InteractDialog.class);
        // The dialog's tv_inactive view carries the confirm-delete label, and tapping that same
        // view goes through with the deletion.
        assertEquals(s.getString(R.string.confirm_delete_ac), text(confirm, R.id.tv_inactive));
        AppDriver.click(confirm.findViewById(R.id.tv_inactive));
        assertEquals(s.getString(R.string.unlogin), text(s, R.id.tv_username));
        assertEquals(View.VISIBLE, visibility(s, R.id.ll_login));
        // Once the account is deleted, the delete row hides along with logout and the login row
        // returns.
        assertEquals(View.GONE, visibility(s, R.id.ll_delete));
        assertFalse(WxLocalCache.getInstance().isLoggedIn());
    }

    /**
     * Writes the login flag and a user named Lin into the cache on the main thread. It then leaves
     * the old screen with back and taps settings again from home, returning the new
     * SettingActivity. Callers must switch to the returned instance.
     */
    private static SettingActivity reopenLoggedIn(SettingActivity s) {
        AppDriver.onMain(() -> {
            UserInfo user = new UserInfo();
            user.nickname = "Lin";
            WxLocalCache.getInstance().setLoggedIn(true);
            WxLocalCache.getInstance().saveUserInfo(user);
        });
        AppDriver.click(s, R.id.iv_back);
        AppDriver.click(AppDriver.waitFor(MainActivity.class), R.id.iv_menu_setting);
        return AppDriver.waitFor(SettingActivity.class);
    }

    /**
     * Same lookup as the activity version, but inside a dialog's own views.
     */
    private static String text(Dialog d, int id) {
        return AppDriver.onMain(() -> ((TextView) d.findViewById(id)).getText().toString());
    }

    @Test
    public void restoreShowsLoadingThenNoRecordsLoginDialog() {
        SettingActivity s = openSettings();
        AppDriver.click(s, R.id.ll_restore);
        // With no records, restore leaves a LoadingDialog2 that was shown and is already
        // dismissed, and a WxLoginFeedbackDialog still showing.
        LoadingDialog2 loading = shown(LoadingDialog2.class);
        assertNotNull(loading);
        assertFalse(AppDriver.onMain(loading::isShowing));
        WxLoginFeedbackDialog noRecords = shown(WxLoginFeedbackDialog.class);
        assertNotNull(noRecords);
        assertTrue(AppDriver.onMain(noRecords::isShowing));
    }

    @Test
    public void buyServiceFeedbackAndRate() {
        SettingActivity s = openSettings();
        AppDriver.click(s, R.id.ll_purchase);
        VipActivity vip = AppDriver.waitFor(VipActivity.class);
        // Purchase from settings puts type -1 in the intent. Reading it with default 0 tells a
        // missing extra apart; the home VIP icon gives 9 instead.
        assertEquals(-1, vip.getIntent().getIntExtra("type", 0));
        AppDriver.click(vip, R.id.iv_back);
        s = AppDriver.waitFor(SettingActivity.class);

        AppDriver.click(s, R.id.ll_service);
        InteractDialog service = shown(InteractDialog.class);
        // The service dialog text ends with the contact email, and its tv_active button copies
        // that email to the clipboard and toasts copy_success.
        assertTrue(text(service, R.id.tv_tip_content).endsWith(s.getString(R.string.contact_email)));
        AppDriver.click(service.findViewById(R.id.tv_active));
        ClipboardManager clipboard = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(s.getString(R.string.contact_email),
                AppDriver.onMain(() -> clipboard.getPrimaryClip().getItemAt(0).getText().toString()));
        assertEquals(s.getString(R.string.copy_success), AppDriver.lastToast());

        AppDriver.click(s, R.id.rl_feedback);
        AppDriver.waitFor(FeedbackActivity.class);
        // Presses back on whatever is resumed, here the feedback screen, so settings comes back to
        // the front.
        AppDriver.onMain(() -> AppDriver.resumedActivity().onBackPressed());
        s = AppDriver.waitFor(SettingActivity.class);

        AppDriver.click(s, R.id.ll_rate);
        // The store page is another app's screen, so it is found among the application's recorded
        // starts by its VIEW action and not by class.
        Intent store = started(Intent.ACTION_VIEW, null);
        assertEquals("market://details?id=" + s.getPackageName(), store.getDataString());
        // The rate tap also records the rating in StatusStore.
        assertTrue(StatusStore.getInstance().isRated());
    }

    @Test
    public void subscriptionInfoPrivacyTermsAndBack() throws Exception {
        SettingActivity s = openSettings();
        AppDriver.click(s, R.id.ll_subscription);
        SubInfoDialog info = shown(SubInfoDialog.class);
        String expected;
        // The expected text is read from the first object of the asset JSON array. The \A
        // delimiter makes Scanner return the whole stream as one token; an empty file would make
        // next() throw NoSuchElementException.
        try (InputStream in = s.getAssets().open("config/sub_info.json")) {
            String json = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            expected = new JSONArray(json).getJSONObject(0).getString("subInfo");
        }
        assertEquals(expected, text(info, R.id.tv_sub_info));
        // The dialog's own back button dismisses it without leaving settings.
        AppDriver.click(info.findViewById(R.id.iv_back));
        assertFalse(AppDriver.onMain(info::isShowing));

        AppDriver.click(s, R.id.ll_privacy);
        WebViewActivity web = AppDriver.waitFor(WebViewActivity.class);
        // Privacy and terms open the same WebViewActivity, told apart only by the url extra taken
        // from EffectResourceManager.
        assertEquals(EffectResourceManager.getInstance().getPrivacyUrl(), web.getIntent().getStringExtra("url"));
        AppDriver.onMain(web::onBackPressed);
        s = AppDriver.waitFor(SettingActivity.class);
        AppDriver.click(s, R.id.ll_term);
        web = AppDriver.waitFor(WebViewActivity.class);
        assertEquals(EffectResourceManager.getInstance().getUserAgreementUrl(), web.getIntent().getStringExtra("url"));
        AppDriver.onMain(web::onBackPressed);

        s = AppDriver.waitFor(SettingActivity.class);
        // Back on settings finishes it instead of leaving it stacked.
        AppDriver.click(s, R.id.iv_back);
        assertTrue(s.isFinishing());
    }
}
