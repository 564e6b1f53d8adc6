/*
 * Opens the VIP screen from the home VIP icon and checks the carousel, the tip styling, prices and
 * plan selection, then drives pay and restore while billing reports nothing paid. Helpers read
 * view state on the main thread. count and showing scan ShadowDialog's shown list, which keeps
 * dismissed dialogs. count therefore tells how many times a dialog class was shown, and showing
 * whether any of them is still up. The tests use the LoadingDialog2 count to tell whether the
 * screen ran a purchase query.
 */
package com.prilaren.indie.savevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.feedback.FeedbackActivity;
import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.wx.wxbillingdialog.ConfirmDialog;
import com.prilaren.wx.wxbillingdialog.LoadingDialog2;
import com.prilaren.wx.wxbillingdialog.MessageDialog;
import com.prilaren.wx.wxbillingdialog.SimpleOkDialog;
import com.prilaren.wx.wxbillingdialog.WxLoginFeedbackDialog;
import com.ryzenrise.indie.cn.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The VIP screen from the home screen's VIP icon, with billing answering unpaid. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VipScreenTest extends AppTest {

    private VipActivity openVip() {
        MainActivity main = AppDriver.startApp();
        AppDriver.click(main, R.id.iv_menu_vip);
        VipActivity vip = AppDriver.waitFor(VipActivity.class);
        AppDriver.pause(100);
        return vip;
    }

    private static String text(VipActivity a, int id) {
        return AppDriver.onMain(() -> ((TextView) a.findViewById(id)).getText().toString());
    }

    private static boolean selected(VipActivity a, int id) {
        return AppDriver.onMain(() -> a.findViewById(id).isSelected());
    }

    private static boolean clickable(VipActivity a, int id) {
        return AppDriver.onMain(() -> a.findViewById(id).isClickable());
    }

    /**
     * Counts every instance of cls ever shown, dismissed ones included, so a loading dialog that
     * came and went still counts once.
     */
    private static int count(Class<? extends Dialog> cls) {
        return AppDriver.onMain(() -> {
            int n = 0;
            for (Dialog d : ShadowDialog.getShownDialogs()) if (cls.isInstance(d)) n++;
            return n;
        });
    }

    /**
     * True only if at least one shown instance of cls is still showing, unlike count.
     */
    private static boolean showing(Class<? extends Dialog> cls) {
        return AppDriver.onMain(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (cls.isInstance(d) && d.isShowing()) return true;
            return false;
        });
    }

    @Test
    public void showsTheScrollingCarouselTipsAndPricesWithYearlyChosen() {
        VipActivity vip = openVip();
        // Opened from the home icon, the intent carries type 9; settings' purchase row passes -1.
        assertEquals(9, vip.getIntent().getIntExtra("type", 0));
        RecyclerView images = vip.findViewById(R.id.rv_images);
        // The carousel scrolls by itself: the offset after an 800 ms pause is greater than the one
        // read at the start.
        int start = AppDriver.onMain(images::computeHorizontalScrollOffset);
        AppDriver.pause(800);
        assertTrue(AppDriver.onMain(images::computeHorizontalScrollOffset) > start);
        // The adapter reports 1000 items for the carousel.
        assertEquals(1000, (int) AppDriver.onMain(() -> images.getAdapter().getItemCount()));

        CharSequence tip = AppDriver.onMain(() -> ((TextView) vip.findViewById(R.id.tv_up_tip)).getText());
        assertEquals(vip.getString(R.string.up_to_pro_tip), tip.toString());
        // The upgrade tip keeps its string text but carries three ForegroundColorSpan ranges.
        assertEquals(3, ((Spanned) tip).getSpans(0, tip.length(), ForegroundColorSpan.class).length);

        // price_config.json: 18, 68, 98
        assertEquals("\u00a518", text(vip, R.id.tv_monthly_price));
        assertEquals("\u00a568", text(vip, R.id.tv_yearly_price));
        assertEquals("\u00a598", text(vip, R.id.tv_onetime_price));
        // Yearly is the plan chosen when the screen opens.
        assertTrue(selected(vip, R.id.cl_sub_yearly));
        assertFalse(selected(vip, R.id.cl_sub_monthly));
    }

    @Test
    public void payingFailsAndNothingUnlocks() {
        VipActivity vip = openVip();
        // Choosing monthly moves the selection off yearly, so only one plan is selected at a time.
        AppDriver.click(vip, R.id.cl_sub_monthly);
        assertTrue(selected(vip, R.id.cl_sub_monthly));
        assertFalse(selected(vip, R.id.cl_sub_yearly));
        AppDriver.click(vip, R.id.tv_confirm);
        // the failed order gives the buttons back, and every gate stays shut
        assertTrue(clickable(vip, R.id.tv_confirm));
        assertTrue(clickable(vip, R.id.tv_restore));
        // The three static gates on PurchaseManager are read directly; all stay false after the
        // failed order.
        assertFalse(PurchaseManager.unlocked);
        assertFalse(PurchaseManager.proUnlocked);
        assertFalse(PurchaseManager.paidPlan);
    }

    @Test
    public void restoreShowsLoadingThenNoRecords() {
        VipActivity vip = openVip();
        AppDriver.click(vip, R.id.tv_restore);
        // Restore shows the loading dialog once and closes it, leaves the no-records dialog up,
        // and keeps confirm clickable.
        assertEquals(1, count(LoadingDialog2.class));
        assertFalse(showing(LoadingDialog2.class));
        assertTrue(showing(WxLoginFeedbackDialog.class));
        assertTrue(clickable(vip, R.id.tv_confirm));
    }

    @Test
    public void eachReturnRechecksThePurchases() {
        VipActivity vip = openVip();
        // Zero on the first open gives a baseline for the single loading dialog counted after the
        // return.
        assertEquals(0, count(LoadingDialog2.class));
        // the sub tip's feedback link leaves the screen; back returns to it
        AppDriver.onMain(() -> {
            TextView tip = vip.findViewById(R.id.tv_sub_tip);
            Spanned text = (Spanned) tip.getText();
            ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
            // The last ClickableSpan in the sub tip is the feedback link. It is invoked on the tip
            // view directly, as a tap on that text would.
            links[links.length - 1].onClick(tip);
        });
        FeedbackActivity feedback = AppDriver.waitFor(FeedbackActivity.class);
        AppDriver.onMain(feedback::onBackPressed);
        AppDriver.waitFor(VipActivity.class);
        // One loading dialog after coming back from feedback shows the screen queried purchases
        // again on its return.
        assertEquals(1, count(LoadingDialog2.class));
        assertFalse(showing(LoadingDialog2.class));
        // no records: the code shows no result dialog
        assertFalse(showing(MessageDialog.class) || showing(SimpleOkDialog.class) || showing(ConfirmDialog.class));
    }
}
