/*
 * Drives the trim screen with the user's taps and drags on a clip that MusicTesting makes the
 * device report, then reads the screen's state back from its views and, by reflection, from its
 * fields. Each test builds its own clip before the screen opens. No amplitudes are passed, so the
 * clip has no audio track. The screen is returned only once its decoder reports ready. Touches go
 * to the views on the main thread, with a pause after each so the screen can handle one before the
 * next arrives.
 */
package com.prilaren.indie.music;

import static com.prilaren.indie.music.MusicTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.activity.VideoCropActivity;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.dialog.ProgressDialog;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.ryzenrise.indie.cn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Trimming a video picked in the album. */
public class VideoCropJobsTest extends AppTest {

    /** A clip of the size and duration, picked in the album. */
    private static VideoCropActivity openCrop(int width, int height, long durationUs) throws Exception {
        // The audio encoder copies its input to its output unchanged. With no amplitudes given,
        // the device reports neither audio metadata nor an audio track.
        MusicTesting.deviceVideo(width, height, durationUs, (in, out) -> out.put(in));
        return MusicTesting.openCrop();
    }

    /**
     * Reads the screen's own MediaInfo field on the main thread, so tests see the start, end and
     * rotation the screen holds at that moment.
     */
    private static MediaInfo media(VideoCropActivity crop) {
        return AppDriver.onMain(() -> ReflectionHelpers.getField(crop, "mediaInfo"));
    }

    /**
     * Returns the drawable resource the image view was inflated or set from. The play tests
     * compare it with bottom_play1 and bottom_play2 to tell the two states apart.
     */
    private static int image(VideoCropActivity crop, int id) {
        return AppDriver.onMain(() -> shadowOf(((ImageView) crop.findViewById(id)).getDrawable()).getCreatedFromResId());
    }

    private static void touch(View view, int action, float rawX) {
        AppDriver.onMain(() -> {
            long t = SystemClock.uptimeMillis();
            // Down time and event time are the same instant. The y of 10 is fixed, and the poles
            // and strip are told apart only by x.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, rawX, 10, 0));
        });
        // Lets the main looper run whatever the event posted, such as layout, before the next
        // touch is sent.
        AppDriver.pause(50);
    }

    /** Drags the view from where it is to rawX in two moves (each lays out what the one before placed). */
    private static void drag(View view, float rawX) {
        // The finger goes down at the view's current left edge, so the drag starts on the pole
        // itself.
        touch(view, MotionEvent.ACTION_DOWN, AppDriver.onMain(view::getLeft));
        touch(view, MotionEvent.ACTION_MOVE, rawX);
        touch(view, MotionEvent.ACTION_MOVE, rawX);
        touch(view, MotionEvent.ACTION_UP, rawX);
    }

    @Test
    public void playsTheRangeOncePausesAndRotatesInQuarterTurns() throws Exception {
        // A 2 s clip keeps the wait for the whole range to finish short.
        VideoCropActivity crop = openCrop(320, 240, 2_000_000);
        // Right after the screen opens, the button shows bottom_play2, the playing state.
        // bottom_play1 appears once the range has played through and stopped, without looping.
        assertEquals(R.drawable.bottom_play2, image(crop, R.id.iv_play));
        waitUntil(() -> image(crop, R.id.iv_play) == R.drawable.bottom_play1);

        SystemClock.sleep(250);
        // Play is pressed again after the stop, and the same two states must follow.
        AppDriver.click(crop, R.id.iv_play);
        assertEquals(R.drawable.bottom_play2, image(crop, R.id.iv_play));
        waitUntil(() -> image(crop, R.id.iv_play) == R.drawable.bottom_play1);

        RelativeLayout.LayoutParams before = (RelativeLayout.LayoutParams) crop.findViewById(R.id.sv_video).getLayoutParams();
        // Before rotation the surface keeps the clip's aspect, 320/240 ≈ 1.333, within 0.02.
        assertEquals(320f / 240, before.width * 1f / before.height, 0.02f);
        AppDriver.click(crop, R.id.iv_rotate);
        RelativeLayout.LayoutParams after = (RelativeLayout.LayoutParams) crop.findViewById(R.id.sv_video).getLayoutParams();
        // One rotate press turns a quarter: the surface becomes 240/320 = 0.75 and the media
        // rotation becomes 90.
        assertEquals(240f / 320, after.width * 1f / after.height, 0.02f);
        assertEquals(90, media(crop).rotation);
    }

    @Test
    public void polesTrimAtLeastOneSecondApartAndTheStripScrubs() throws Exception {
        // A 10 s clip makes each tenth of the strip worth 1 s.
        VideoCropActivity crop = openCrop(320, 240, 10_000_000);
        LinearLayout frames = crop.findViewById(R.id.ll_frames);
        // The strip is measured only after all 15 thumbnails are in it.
        waitUntil(() -> frames.getChildCount() == 15);
        int width = frames.getWidth();
        int left = frames.getLeft();

        // the finger holds the pole by its left edge; the segment starts at its right edge
        View leftPole = crop.findViewById(R.id.iv_pole_left);
        // The right edge of the left pole is placed at 20 % of the strip, which is 2 s of 10 s,
        // within 150 ms.
        drag(leftPole, left + width * 0.2f - leftPole.getWidth());
        assertEquals(2_000_000, media(crop).startTimeUs, 150_000);
        View right = crop.findViewById(R.id.iv_pole_right);
        // The right pole's left edge at 60 % of the strip gives an end of 6 s.
        drag(right, left + width * 0.6f);
        assertEquals(6_000_000, media(crop).endTimeUs, 150_000);
        // 25 % would leave only 0.5 s after the 2 s start, so the screen must keep the end at
        // least 1 s past the start.
        drag(right, left + width * 0.25f);
        assertTrue(media(crop).endTimeUs - media(crop).startTimeUs >= 1_000_000);

        View pole = crop.findViewById(R.id.iv_pole_play);
        int before = ((RelativeLayout.LayoutParams) pole.getLayoutParams()).leftMargin;
        // A drag on the strip itself, from half its width to 40 %, moves the play pole instead of
        // either trim pole.
        touch(frames, MotionEvent.ACTION_DOWN, width * 0.5f);
        touch(frames, MotionEvent.ACTION_MOVE, width * 0.4f);
        touch(frames, MotionEvent.ACTION_UP, width * 0.4f);
        int after = ((RelativeLayout.LayoutParams) pole.getLayoutParams()).leftMargin;
        assertNotEquals(before, after);
        // The play pole ends where the finger stopped, measured from the strip's left, within 3 %
        // of the strip's width.
        assertEquals(left + width * 0.4f, after, width * 0.03f);
    }

    @Test
    public void doneOpensTheEditorWithStartEndAndRotation() throws Exception {
        VideoCropActivity crop = openCrop(320, 240, 4_000_000);
        // A rotation is made so the editor must receive 90 and not the default.
        AppDriver.click(crop, R.id.iv_rotate);
        AppDriver.click(crop, R.id.iv_done);
        EditActivity edit = AppDriver.waitFor(EditActivity.class);
        MediaInfo info = edit.getIntent().getParcelableExtra("mediaInfo");
        assertEquals(media(crop).mediaPath, info.mediaPath);
        // With the poles untouched, the segment runs over the whole 4 s clip.
        assertEquals(0, info.startTimeUs);
        assertEquals(4_000_000, info.endTimeUs, 100_000);
        assertEquals(90, info.rotation);
        // The editor is told that the clip came from the album.
        assertTrue(edit.getIntent().getBooleanExtra("fromAlbum", false));
    }

    @Test
    public void doneRefusesASegmentUnderOneSecond() throws Exception {
        // The whole clip is 0.8 s, so even the untouched range is under the 1 s minimum.
        VideoCropActivity crop = openCrop(320, 240, 800_000);
        AppDriver.click(crop, R.id.iv_done);
        assertEquals(crop.getString(R.string.segment_too_short), AppDriver.lastToast());
        // Done stays clickable after the refusal, so the user can adjust the range and try again.
        assertTrue(AppDriver.onMain(() -> crop.findViewById(R.id.iv_done).isClickable()));
    }

    @Test
    public void onListedModelsTheSegmentIsReencodedAtThreeQuartersFirst() throws Exception {
        // The device model is set to one that the screen re-encodes the segment for before opening
        // the editor.
        ShadowBuild.setModel("SM-J330F");
        VideoCropActivity crop = openCrop(720, 1280, 4_000_000);
        String source = media(crop).mediaPath;
        AppDriver.click(crop, R.id.iv_rotate);
        AppDriver.click(crop, R.id.iv_done);
        // The re-encode shows a progress dialog first. The editor follows once the dialog
        // finishes.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitUntil(() -> AppDriver.resumedActivity() instanceof EditActivity);
        EditActivity edit = AppDriver.waitFor(EditActivity.class);
        MediaInfo segment = edit.getIntent().getParcelableExtra("mediaInfo");
        assertNotEquals(source, segment.mediaPath);
        assertTrue(new File(segment.mediaPath).exists());
        // The 720×1280 clip is rotated a quarter turn, so the new file is 1280 wide and 720 high,
        // then scaled to three quarters: 960×540.
        assertEquals(1280 * 3 / 4, segment.width);
        assertEquals(720 * 3 / 4, segment.height);
        // The turn is already applied to the new file's pixels, so its rotation is 0.
        assertEquals(0, segment.rotation);
        assertEquals(4_000_000, segment.endTimeUs, 100_000);
    }

    @Test
    public void backLeavesToTheCamera() throws Exception {
        // The clip's size does not matter here. Only the back button is pressed.
        VideoCropActivity crop = openCrop(320, 240, 4_000_000);
        AppDriver.click(crop, R.id.iv_back);
        AppDriver.waitFor(MainActivity.class);
        // Either state counts, since the screen may already be destroyed by the time MainActivity
        // resumes.
        assertTrue(crop.isFinishing() || crop.isDestroyed());
    }
}
