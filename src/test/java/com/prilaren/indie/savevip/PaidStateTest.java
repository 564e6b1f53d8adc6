/*
 * Checks that the save screen and the home screen follow PurchaseManager's static flags. The app
 * starts unpaid. The test sets the flags itself on the main thread, which hides the watermark
 * switch and the VIP icon and saves the clean copy. A fresh VIP query then clears the flags again.
 * The watermark and clean files are told apart by their contents.
 */
package com.prilaren.indie.savevip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.SaveActivity;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.config.MediaStorage;
import com.prilaren.indie.config.PurchaseManager;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.indie.wx.WxBillingHelper;
import com.ryzenrise.indie.cn.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

/**
 * The purchase gates: billing answers unpaid, so only this test's own code sets the paid state,
 * and then the gates open; the next VIP query of the billing stand-in closes them again.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaidStateTest extends AppTest {

    @Test
    public void aPaidUserSavesWithoutWatermarkAndSeesNoVipIcon() throws Exception {
        MainActivity main = AppDriver.startApp();
        // The app has just started, so billing has not unlocked anything yet.
        assertFalse(PurchaseManager.unlocked);
        assertEquals(View.VISIBLE, (int) AppDriver.onMain(() -> main.findViewById(R.id.iv_menu_vip).getVisibility()));

        // test code alone: the state a paid VIP record would give
        AppDriver.onMain(() -> {
            // Both flags are set together on the main thread, where the screens read them.
            PurchaseManager.unlockAll();
            PurchaseManager.paidPlan = true;
        });
        SavedMedia media = new SavedMedia();
        // The two copies go to different paths with different bytes, so whichever one is saved can
        // be identified.
        media.hasWatermarkMedia = MediaStorage.newPhotoPath();
        media.noWatermarkMedia = MediaStorage.newTempPhotoPath();
        Files.write(new File(media.hasWatermarkMedia).toPath(), "with watermark".getBytes());
        Files.write(new File(media.noWatermarkMedia).toPath(), "clean".getBytes());
        AppDriver.onMain(() -> main.openSaveActivity(media));
        SaveActivity save = AppDriver.waitFor(SaveActivity.class);
        // A paid user is not offered the watermark switch.
        assertEquals(View.GONE, (int) AppDriver.onMain(() -> save.findViewById(R.id.rl_watermark).getVisibility()));
        File dir = new File(media.hasWatermarkMedia).getParentFile();
        // The album folder is counted before saving, so a new file can be detected.
        int before = dir.list().length;
        AppDriver.click(save, R.id.iv_save);
        // Waits up to 100 pauses of 20 ms for the folder to gain a file.
        for (int i = 0; i < 100 && dir.list().length == before; i++) AppDriver.pause(20);
        File newest = null;
        // The newest file is taken as the one whose name sorts last.
        for (File f : dir.listFiles()) if (newest == null || f.getName().compareTo(newest.getName()) > 0) newest = f;
        // Gives the copy time to finish writing before its bytes are read.
        AppDriver.pause(100);
        // The saved copy holds the clean bytes, so no watermark was used.
        assertArrayEquals("clean".getBytes(), Files.readAllBytes(newest.toPath()));

        AppDriver.click(save, R.id.iv_back);
        AppDriver.waitFor(MainActivity.class);
        // Back on the home screen, the VIP icon is now hidden.
        assertEquals(View.GONE, (int) AppDriver.onMain(() -> main.findViewById(R.id.iv_menu_vip).getVisibility()));

        // the billing stand-in has no VIP record: a fresh query locks everything again
        AppDriver.onMain(() -> WxBillingHelper.getInstance().queryVipState());
        // The query runs synchronously on the main thread, so the flags can be checked right after
        // it returns.
        assertFalse(PurchaseManager.unlocked);
        assertFalse(PurchaseManager.paidPlan);
    }
}
