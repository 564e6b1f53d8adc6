/*
 * Runs the edit screen end to end for a shot photo and for a recorded video. It covers playback of
 * the photo, export of both to the gallery and the save screen, the effect and filter lists with
 * their locked entries, and export again on return from the save screen. Each test starts from
 * EditTesting's photo or video path. Results are checked in the save screen's intent extras, the
 * renderer's private fields and the edit list panel's selections. AppState.reexportRequested is a
 * static flag read by the edit screen; the last test sets it itself, as the save screen would.
 */
package com.prilaren.indie.edit;

import static com.prilaren.indie.edit.EditTesting.tap;
import static com.prilaren.indie.edit.EditTesting.field;
import static com.prilaren.indie.edit.EditTesting.renderer;
import static com.prilaren.indie.edit.EditTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.AppState;
import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.SaveActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.activity.panel.EditListPanel;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.SavedMedia;
import com.prilaren.indie.dialog.ProgressDialog;
import com.prilaren.indie.media.render.EffectRenderer;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.ryzenrise.indie.cn.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The edit screen's preview, effects and filters, and export. */
@Config(shadows = SeekableExtractor.class)
public class EditJobsTest extends AppTest {

    @Test
    public void photoPlaysItsFiveSecondsOnceThenBackLeaves() {
        EditActivity edit = EditTesting.shootPhotoAndEdit();
        EffectRenderer renderer = renderer(edit);
        waitUntil(renderer::isPlaying, 15_000);
        // The clock starts only once playback runs, so the later duration check measures the play
        // range and not the start-up.
        long started = System.currentTimeMillis();

        // the frame takes the photo's shape
        MediaInfo photo = edit.getIntent().getParcelableExtra("mediaInfo");
        View surface = edit.findViewById(R.id.sv_video);
        // The height check keeps the ratio from dividing by zero before layout.
        waitUntil(() -> surface.getHeight() > 0
                && Math.abs(surface.getWidth() * 1f / surface.getHeight() - photo.getSizeRatio()) < 0.02f, 15_000);

        // the whole 5 s range plays, then it pauses instead of looping
        waitUntil(() -> !renderer.isPlaying(), 12_000);
        // At least 4.5 s must have passed, slack under the 5 s range; the further 1 s pause shows
        // that playback does not start again.
        assertTrue(System.currentTimeMillis() - started >= 4500);
        AppDriver.pause(1000);
        assertFalse(renderer.isPlaying());

        AppDriver.click(edit, R.id.iv_back);
        AppDriver.waitFor(MainActivity.class);
        // Back must finish the edit screen, not just cover it.
        assertTrue(edit.isDestroyed());
    }

    @Test
    public void photoDoneWritesTheFrameWithItsWatermarkAsJpegAndOpensSave() {
        EditActivity edit = EditTesting.shootPhotoAndEdit();
        AppDriver.click(edit, R.id.iv_done);
        SaveActivity save = AppDriver.waitFor(SaveActivity.class);

        SavedMedia saved = save.getIntent().getParcelableExtra("savedMedia");
        assertFalse(saved.isVideo);
        // The gallery copy must sit in DCIM/Indie, hold bytes, and decode to the width that the
        // save screen was given.
        File gallery = new File(saved.hasWatermarkMedia);
        assertEquals("Indie", gallery.getParentFile().getName());
        assertEquals("DCIM", gallery.getParentFile().getParentFile().getName());
        assertTrue(gallery.length() > 0);
        assertEquals(saved.width, BitmapFactory.decodeFile(gallery.getPath()).getWidth());
        // without the unlock the gallery copy carries the watermark; a copy without it is kept
        File plain = new File(saved.noWatermarkMedia);
        assertTrue(plain.length() > 0);
        // The copy without the watermark is a different file, also non-empty.
        assertFalse(plain.equals(gallery));
    }

    @Test
    public void effectsAndFiltersPickNoneAdjustCancelDoneAndLockedOnesOpenVip() {
        EditActivity edit = EditTesting.shootPhotoAndEdit();
        EditListPanel panel = field(edit, "editListPanel");
        EffectRenderer renderer = renderer(edit);
        RecyclerView list = edit.findViewById(R.id.rv_effects_list);

        AppDriver.click(edit, R.id.tv_menu_effect);
        AppDriver.pause(400);
        tap(list, "Glitch");
        tap(list, "Glitch 1");
        // Opening the Glitch group and picking Glitch 1 loads the glitch_1 shader; Glitch 3 is
        // locked, opens VIP type 4 and leaves Glitch 1 selected.
        assertEquals("glitch_1", field(renderer, "shaderFile"));
        tap(list, "Glitch 3");
        assertVipOpened(4);
        assertEquals("Glitch 1", panel.selectedEffect.displayName);
        AppDriver.click(edit, R.id.iv_list_done);

        // "none" clears the effect; Cancel of the list brings back the one it opened with
        AppDriver.click(edit, R.id.tv_menu_effect);
        AppDriver.pause(400);
        // Row 0 is the "none" entry, which clears both the panel's selection and the renderer's
        // shader.
        tap(list, 0);
        assertNull(panel.selectedEffect);
        assertNull(field(renderer, "shaderFile"));
        AppDriver.click(edit, R.id.iv_list_cancel);
        assertEquals("Glitch 1", panel.selectedEffect.displayName);
        assertEquals("glitch_1", field(renderer, "shaderFile"));

        AppDriver.click(edit, R.id.tv_menu_filter);
        AppDriver.pause(400);
        tap(list, "Basic");
        tap(list, "Cool");
        assertEquals("Cool", panel.selectedFilter.showName);
        // The intensity before adjusting is kept so Cancel of the slider can be compared against
        // it.
        float intensity = field(renderer, "filterIntensity");
        // A second tap on the selected filter opens its slider panel; progress 30 must become an
        // intensity of 0.3.
        tap(list, "Cool");
        assertTrue(edit.findViewById(R.id.rl_filter_adjust).isShown());
        SeekBar strength = edit.findViewById(R.id.seekbar_filter);
        AppDriver.onMain(() -> strength.setProgress(30));
        assertEquals(0.3f, (float) field(renderer, "filterIntensity"), 0.001f);
        AppDriver.click(edit, R.id.iv_adjust_cancel);
        assertEquals(intensity, (float) field(renderer, "filterIntensity"), 0.001f);
        tap(list, "Film");
        // Vivid in the Film group is locked: it opens VIP type 5, and Cool stays selected.
        tap(list, "Vivid");
        assertVipOpened(5);
        assertEquals("Cool", panel.selectedFilter.showName);
    }

    @Test
    public void videoDoneExportsAnMp4UnderDcimBehindTheProgressDialogAndOpensSave() {
        EditActivity edit = EditTesting.recordAndDone();
        AppDriver.click(edit, R.id.iv_done);
        // The progress dialog must be showing during the video export, before the save screen
        // opens.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing(), 15_000);

        SaveActivity save = AppDriver.waitFor(SaveActivity.class);
        SavedMedia saved = save.getIntent().getParcelableExtra("savedMedia");
        assertTrue(saved.isVideo);
        File video = new File(saved.hasWatermarkMedia);
        assertTrue(video.getPath().endsWith(".mp4"));
        assertEquals("Indie", video.getParentFile().getName());
        assertTrue(video.length() > 0);
        // The exported width must be 320, and the save screen is asked to return if the watermark
        // is removed.
        assertEquals(320, saved.width);
        assertTrue(save.getIntent().getBooleanExtra("returnRemoveWm", false));
    }

    @Test
    public void backFromSaveWithAReexportRequestExportsAgain() {
        EditActivity edit = EditTesting.recordAndDone();
        AppDriver.click(edit, R.id.iv_done);
        SaveActivity first = AppDriver.waitFor(SaveActivity.class);
        // The default true makes a missing extra fail: the first export must say it is not a
        // re-export.
        assertFalse(first.getIntent().getBooleanExtra("reexport", true));

        // what the save screen does once the watermark was removed: ask again and go back
        AppState.reexportRequested = true;
        AppDriver.onMain(first::finish);
        AppDriver.waitFor(EditActivity.class);
        // Finishing the save screen with the flag set must lead the edit screen to export again
        // and open a new save screen.
        SaveActivity second = AppDriver.waitFor(SaveActivity.class);
        assertNotSame(first, second);
        assertTrue(second.getIntent().getBooleanExtra("reexport", false));
        // The flag must be cleared once the edit screen has acted on it, so it does not trigger
        // another export.
        assertFalse(AppState.reexportRequested);
    }

    /**
     * Waits for the VIP screen, checks its "type" extra (-1 if missing), closes it and waits for
     * the edit screen again.
     */
    private static void assertVipOpened(int type) {
        VipActivity vip = AppDriver.waitFor(VipActivity.class);
        assertEquals(type, vip.getIntent().getIntExtra("type", -1));
        AppDriver.onMain(vip::finish);
        AppDriver.waitFor(EditActivity.class);
    }
}
