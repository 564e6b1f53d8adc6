/*
 * Tests video mode on the camera screen through the CameraHomeTesting helpers. Each test opens the
 * camera and records clips by tapping the record shutter while the helpers push preview frames. It
 * reads MainActivity's private videoClips list and the shutter view's segments list by reflection.
 * Clip durations are in microseconds, and segments hold one progress mark per finished clip.
 * record and stop wrap the tap, the frame loop and the wait for the encoder, so later steps see a
 * finished clip.
 */
package com.prilaren.indie.activity;

import static com.prilaren.indie.activity.CameraHomeTesting.field;
import static com.prilaren.indie.activity.CameraHomeTesting.frames;
import static com.prilaren.indie.activity.CameraHomeTesting.openCamera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.Video;
import com.prilaren.indie.media.CameraSurfaces;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.ryzenrise.indie.cn.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/** Video mode of the camera home screen: clips, deleting the last, done. */
public class VideoClipsTest extends AppTest {

    /**
     * Static store singletons survive from one Robolectric test to the next, so they are cleared
     * before each test. This also drops the preview kept from the previous test.
     */
    @Before
    public void freshStores() {
        CameraHomeTesting.forgetStores();
    }

    @Test
    public void recordShowsProgressRefusesShortClipsAndStopsAtTheCap() {
        MainActivity main = openCamera();
        // The shutter row's top is read before recording, so the check below can show that hiding
        // the mode menu does not move the row.
        int rowTop = AppDriver.onMain(() -> main.operationPanel.getTop());
        AppDriver.click(main.recordShutterView);
        CameraHomeTesting.until(() -> main.cameraView.isRecording());
        frames(main, 200);
        // the mode menu is hidden: the shutter row stays where it was, the time shows above it
        assertTrue(rowTop > 0);
        assertEquals(rowTop, (int) AppDriver.onMain(() -> main.operationPanel.getTop()));
        assertTrue(AppDriver.onMain(() -> main.recordedTimeTv.getHeight() > 0));
        assertEquals(rowTop, (int) AppDriver.onMain(() -> main.recordedTimeTv.getBottom()));
        // This tap comes about 200 ms into the clip, so it is refused with the too-short toast and
        // recording goes on.
        AppDriver.click(main.recordShutterView);
        assertEquals(main.getString(R.string.too_short), AppDriver.lastToast());
        assertTrue(AppDriver.onMain(() -> main.cameraView.isRecording()));

        // Frames are fed until the last clip reaches 1_000_000 µs (one second), bounded by 10 s of
        // real time so that a stuck recorder fails an assert below instead of hanging.
        long end = System.currentTimeMillis() + 10_000;
        while (clips(main).getLast().getDuration() < 1_000_000 && System.currentTimeMillis() < end) {
            frames(main, 100);
        }
        CameraHomeTesting.sleep(100);
        long us = clips(main).getLast().getDuration();
        // The label shows the clip's whole seconds over the 60 s limit, e.g. 1_240_000 µs gives
        // 1_240_000 / 1_000_000 = 1, which reads "1s/60s".
        assertEquals(us / 1_000_000 + "s/60s", AppDriver.onMain(() -> main.recordedTimeTv.getText().toString()));
        assertTrue(AppDriver.onMain(() -> main.recordShutterView.getProgress()) > 0);
        // stop returns only once a new mark has been added and MainActivity's encodeIdle flag is
        // true.
        stop(main);
        assertEquals(1, segments(main).size());
        assertEquals(View.VISIBLE, (int) AppDriver.onMain(() -> main.videoDeleteIv.getVisibility()));

        // as if the first clip had run 59.7 s: the second stops by itself at the 59.98 s cap,
        // though it is shorter than the 0.5 s a tap needs
        clips(main).getFirst().setDuration(59_700_000L);
        CameraHomeTesting.sleep(600);
        AppDriver.click(main.recordShutterView);
        CameraHomeTesting.until(() -> main.cameraView.isRecording());
        end = System.currentTimeMillis() + 15_000;
        // The loop runs while recording is on, for up to 15 s. No stop tap is sent, so only the
        // length cap can end this clip.
        while (AppDriver.onMain(() -> main.cameraView.isRecording()) && System.currentTimeMillis() < end) {
            frames(main, 100);
        }
        assertFalse(AppDriver.onMain(() -> main.cameraView.isRecording()));
        // The second mark is awaited separately because it can appear after recording has already
        // stopped.
        CameraHomeTesting.until(() -> ((List<?>) field(main.recordShutterView, "segments")).size() == 2);
        assertTrue(AppDriver.onMain(() -> main.recordShutterView.getProgress()) >= 999);
    }

    @Test
    public void deletingTheLastClipRemovesItsFileAndMarkUntilNoneAreLeft() {
        MainActivity main = openCamera();
        // Two clips give two marks, which are deleted one at a time.
        record(main);
        record(main);
        // a photo timer still counting back in video mode: the record tap only cancels it
        CameraHomeTesting.selectMode(main, 2);
        AppDriver.click(main, R.id.iv_menu_more);
        AppDriver.click(main, R.id.tv_menu_timer);
        AppDriver.click(main.shootShutterView);
        // Waits until the countdown label reads "3", so the photo timer is still running when the
        // mode switches back to video.
        CameraHomeTesting.until(() -> "3".contentEquals(main.shootingTimeTv.getText()));
        CameraHomeTesting.selectMode(main, 1);
        // This tap only cancels the timer and starts no third clip, which the clip count of 2
        // below confirms.
        AppDriver.click(main.recordShutterView);
        assertEquals(2, clips(main).size());
        File second = new File(clips(main).getLast().getPath());
        // The first clip's mark is the progress the shutter must return to once the second clip is
        // deleted.
        int firstMark = segments(main).get(0);

        deleteLast(main);
        assertFalse(second.exists());
        assertEquals(1, clips(main).size());
        assertEquals(1, segments(main).size());
        assertEquals(firstMark, (int) AppDriver.onMain(() -> main.recordShutterView.getProgress()));

        File first = new File(clips(main).getFirst().getPath());
        deleteLast(main);
        assertFalse(first.exists());
        assertTrue(segments(main).isEmpty());
        assertEquals(0, (int) AppDriver.onMain(() -> main.recordShutterView.getProgress()));
        // With no clip left, the delete button hides and the ratio menu shows again.
        assertEquals(View.GONE, (int) AppDriver.onMain(() -> main.videoDeleteIv.getVisibility()));
        assertEquals(View.VISIBLE, (int) AppDriver.onMain(() -> main.ratioMenuIv.getVisibility()));
    }

    @Test
    public void doneMergesTheClipsAndOpensTheEditorWithTheVideo() {
        MainActivity main = openCamera();
        record(main);
        record(main);
        // Each clip gets a fake video track, with 3 and 2 sample bytes. A new file in the clip
        // folder with 3 + 2 = 5 bytes is then taken to be the merged output.
        byte[][] samples = {{1, 2, 3}, {4, 5}};
        for (int i = 0; i < 2; i++) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(clips(main).get(i).getPath()),
                    MediaFormat.createVideoFormat("video/avc", 720, 1280), samples[i]);
        }
        // The merged file is searched for in the first clip's folder, skipping any file whose name
        // is one of the clips.
        File temp = new File(clips(main).getFirst().getPath()).getParentFile();
        List<String> clipNames = new LinkedList<>();
        for (Video clip : clips(main)) {
            clipNames.add(new File(clip.getPath()).getName());
        }

        // The merge runs in the background; the screen reads the result's metadata after it
        // (the device's media store knows the merged file's size and length).
        String merged = AppDriver.onMain(() -> {
            // The click and the polling run inside one onMain call, so the main thread stays busy
            // until the metadata is registered. The loop gives up with an AssertionError after 10
            // s.
            main.videoDoneIv.performClick();
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end) {
                for (File f : temp.listFiles()) {
                    if (!clipNames.contains(f.getName()) && f.length() == 5) {
                        DataSource source = DataSource.toDataSource(f.getPath());
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
                        // The duration metadata is in milliseconds: 1500 ms becomes the 1_500_000
                        // µs asserted on durationUs.
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
                        return f.getPath();
                    }
                }
                CameraHomeTesting.sleep(10);
            }
            throw new AssertionError("no merged file");
        });

        // awaitStarted returns the intent that started the editor, which carries the MediaInfo
        // extra.
        Intent edit = CameraHomeTest.awaitStarted(EditActivity.class);
        MediaInfo info = edit.getParcelableExtra("mediaInfo");
        assertEquals(MediaType.VIDEO, info.mediaType);
        assertEquals(merged, info.mediaPath);
        assertEquals(1_500_000L, info.durationUs);
        // The default here is true, so a missing fromAlbum extra also fails this assert.
        assertFalse(edit.getBooleanExtra("fromAlbum", true));
    }

    /** Records one clip of at least 0.7 s. */
    private static void record(MainActivity main) {
        CameraHomeTesting.sleep(600);
        AppDriver.click(main.recordShutterView);
        CameraHomeTesting.until(() -> main.cameraView.isRecording());
        long end = System.currentTimeMillis() + 10_000;
        // 700_000 µs is 0.7 s, over the 0.5 s a tap needs, so the stop tap that follows is
        // accepted.
        while (clips(main).getLast().getDuration() < 700_000 && System.currentTimeMillis() < end) {
            frames(main, 100);
        }
        stop(main);
    }

    private static void stop(MainActivity main) {
        // The number of marks is taken before the tap, and the loop waits for one more. A refused
        // stop leaves the count unchanged and fails the assert after up to 10 s.
        int marks = segments(main).size();
        AppDriver.click(main.recordShutterView);
        long end = System.currentTimeMillis() + 10_000;
        while (segments(main).size() == marks && System.currentTimeMillis() < end) {
            CameraSurfaces.frame(main.cameraView);
            CameraHomeTesting.sleep(20);
            AppDriver.pause(20);
        }
        assertEquals(marks + 1, segments(main).size());
        // Waits for MainActivity's encodeIdle flag, so the caller's next step starts only after
        // the encoder reports idle.
        CameraHomeTesting.until(() -> (boolean) field(main, "encodeIdle"));
    }

    private static void deleteLast(MainActivity main) {
        AppDriver.click(main.videoDeleteIv);
        // The confirmation is taken as the latest dialog shown. Its tv_active view is clicked, and
        // the asserts after each deleteLast show that this removes the clip.
        Dialog dialog = AppDriver.onMain(ShadowDialog::getLatestDialog);
        AppDriver.click(dialog.findViewById(R.id.tv_active));
    }

    private static LinkedList<Video> clips(MainActivity main) {
        // Returns the activity's own list, not a copy, which is why the cap test can change the
        // first clip's duration through it.
        return AppDriver.onMain(() -> field(main, "videoClips"));
    }

    private static List<Integer> segments(MainActivity main) {
        // The list is copied on the main thread, so callers compare against a snapshot that later
        // recording does not change.
        return AppDriver.onMain(() -> new LinkedList<>(field(main.recordShutterView, "segments")));
    }
}
