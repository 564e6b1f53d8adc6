/*
 * Saves two photos in a row after the app has loaded its remote config from a local stub server.
 * The first save must not ask for a rating. The second save must show RateDialog, because the
 * config lists a pop at count 2. A five-star tap closes the dialog, opens the store page for the
 * app's own package and records the rating in StatusStore. Each save goes through the home
 * screen's openSaveActivity, just as a finished shot would.
 */
package com.prilaren.indie.savevip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.SaveActivity;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.config.MediaStorage;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.dialog.RateDialog;
import com.prilaren.indie.status.StatusStore;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.ryzenrise.indie.cn.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import server.StubServer;

/** The rating dialog at a save count the CDN's pop list names (2, 5, 10). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RatingTest extends AppTest {

    /**
     * Returns null when no RateDialog is showing, so the first save can assert that there is none.
     */
    private static RateDialog rateDialog() {
        return AppDriver.onMain(() -> {
            // Only a dialog that is still showing counts, since ShadowDialog may still list ones
            // that were dismissed.
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof RateDialog && d.isShowing()) return (RateDialog) d;
            return null;
        });
    }

    private static SaveActivity openSave(MainActivity main) throws Exception {
        SavedMedia media = new SavedMedia();
        media.hasWatermarkMedia = MediaStorage.newPhotoPath();
        // Both paths point to one file, so the save is the same whether or not a watermark
        // applies.
        media.noWatermarkMedia = media.hasWatermarkMedia;
        Files.write(new File(media.hasWatermarkMedia).toPath(), "photo".getBytes());
        AppDriver.onMain(() -> main.openSaveActivity(media));
        SaveActivity save = AppDriver.waitFor(SaveActivity.class);
        // A one-second pause gives the screen time to count the save and decide whether to show
        // the dialog.
        AppDriver.pause(1000);
        return save;
    }

    @Test
    public void theSecondSaveAsksForARatingAndFiveStarsOpenTheStore() throws Exception {
        // The server has to be running before the app starts, so the remote config can fetch the
        // pop list.
        StubServer.startLocal(new File("stubs/server/data"));
        MainActivity main = AppDriver.startApp();
        // Waits up to 200 rounds of about 40 ms for the config to arrive, then asserts that it
        // did.
        for (int i = 0; i < 200 && !RemoteConfigManager.getInstance().isInPopList(2); i++) {
            Thread.sleep(20);
            AppDriver.pause(20);
        }
        assertTrue(RemoteConfigManager.getInstance().isInPopList(2));

        SaveActivity first = openSave(main);
        // Opening the save screen counts as a save: after one save the count is 1.
        assertEquals(1, StatusStore.getInstance().getSaveCount());
        assertNull(rateDialog());
        AppDriver.click(first, R.id.iv_back);

        // The second save screen opens from the home screen that back returned to.
        SaveActivity second = openSave(AppDriver.waitFor(MainActivity.class));
        RateDialog rate = rateDialog();
        AppDriver.click(rate.findViewById(R.id.fivestar));
        assertFalse(AppDriver.onMain(rate::isShowing));
        // Looks up the VIEW intent that the five-star tap started.
        Intent store = SettingsScreenTest.started(Intent.ACTION_VIEW, null);
        // The store link is built from the app's own package name.
        assertEquals("market://details?id=" + second.getPackageName(), store.getDataString());
        assertTrue(StatusStore.getInstance().isRated());
    }
}
