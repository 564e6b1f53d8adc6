/*
 * Checks the paid state when purchase records are empty and a rating VIP is granted. Granting
 * seven days sets all three PurchaseManager gates, and the settings screen then shows a VIP user
 * with the VIP tab, no restore row and a hidden ad banner. Replacing the saved rating VIP with one
 * whose item time has passed, then querying again, clears the gates, removes the saved state and
 * turns the open screen back to a plain user.
 */
package com.prilaren.indie.savevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.SettingActivity;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.indie.wx.WxBillingHelper;
import com.prilaren.indie.wx.WxLocalCache;
import com.prilaren.indie.wx.bean.PurchaseItem;
import com.prilaren.indie.wx.bean.VipState;
import com.ryzenrise.indie.cn.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * How WxBillingHelper decides the paid state when the VIP records (none, from the billing
 * stand-in) meet the 7-day VIP granted for rating.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VipStateRulesTest extends AppTest {

    @Test
    public void aRatingVipUnlocksUntilItExpiresAndSettingsShowIt() {
        MainActivity main = AppDriver.startApp();
        // grantVipDays runs on the main thread and sets unlocked, proUnlocked and paidPlan
        // together, checked on the next line.
        AppDriver.onMain(() -> WxBillingHelper.getInstance().grantVipDays(7));
        assertTrue(PurchaseManager.unlocked && PurchaseManager.proUnlocked && PurchaseManager.paidPlan);

        // settings query the records again: none, yet the rating VIP keeps the user VIP
        AppDriver.click(main, R.id.iv_menu_setting);
        SettingActivity s = AppDriver.waitFor(SettingActivity.class);
        assertTrue(PurchaseManager.unlocked);
        assertEquals(s.getString(R.string.level_user_vip),
                AppDriver.onMain(() -> ((TextView) s.findViewById(R.id.tv_level)).getText().toString()));
        assertEquals(View.VISIBLE, (int) AppDriver.onMain(() -> s.findViewById(R.id.rl_vip_tab).getVisibility()));
        assertEquals(View.GONE, (int) AppDriver.onMain(() -> s.findViewById(R.id.ll_restore).getVisibility()));
        assertEquals(View.INVISIBLE, (int) AppDriver.onMain(() -> s.findViewById(R.id.adBanner).getVisibility()));

        // an expired rating VIP is dropped and everything locks
        AppDriver.onMain(() -> {
            VipState expired = new VipState();
            // The item's time is 1000 ms before now, so it has already passed when queryVipState
            // runs.
            expired.addPurchaseItem(new PurchaseItem("vip", System.currentTimeMillis() - 1000));
            WxLocalCache.getInstance().saveRateVipState(expired);
            // The query is made while the settings screen s is still open; the level check below
            // shows that screen updating without being reopened.
            WxBillingHelper.getInstance().queryVipState();
        });
        assertFalse(PurchaseManager.unlocked || PurchaseManager.proUnlocked || PurchaseManager.paidPlan);
        // The expired rating state is removed from the cache, not just ignored.
        assertNull(WxLocalCache.getInstance().getRateVipState());
        assertEquals(s.getString(R.string.level_user_plain),
                AppDriver.onMain(() -> ((TextView) s.findViewById(R.id.tv_level)).getText().toString()));
    }
}
