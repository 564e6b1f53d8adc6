/*
 * Covers later launches. With the firstLaunch flag already false in the StatusData preferences,
 * the consent dialog shows without the intro, and agreeing opens MainActivity. The test run after
 * it by name order expects that no consent dialog is showing at start.
 */
package com.prilaren.indie.activity;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prilaren.indie.dialog.InteractDialog;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.indie.wx.WxBillingHelper;
import com.ryzenrise.indie.cn.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowDialog;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReturningUserTest extends AppTest {

    @Test
    public void a_agreeWithoutTheIntroGoesOnToTheCamera() {
        // commit writes the flag synchronously, so it is stored before launch reads it and the
        // intro is skipped.
        AppDriver.context().getSharedPreferences("StatusData", android.content.Context.MODE_PRIVATE).edit().putBoolean("firstLaunch", false).commit();
        AppDriver.launch();
        InteractDialog consent = AppDriver.onMain(() -> (InteractDialog) ShadowDialog.getLatestDialog());
        AppDriver.click(consent.findViewById(R.id.tv_active));
        assertTrue(WxBillingHelper.getInstance().isAgreementAccepted());
        AppDriver.waitFor(MainActivity.class);
    }

    @Test
    public void b_anAcceptedAgreementGoesStraightToTheCamera() {
        AppDriver.startApp();
        // The result is null unless the latest dialog is a showing InteractDialog. So any other
        // latest dialog, or none at all, passes.
        assertNull(AppDriver.onMain(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof InteractDialog && d.isShowing() ? d : null;
        }));
    }
}
