/*
 * Tests the camera pipeline's parts on their own, under a plain Application so that the app itself
 * is not started. Robolectric's camera parameters and extractor tracks stand in for the device's
 * camera and files. A new EglCore backs the renderer and the recorder. Count-down latches collect
 * the recorder's callbacks, whichever thread they come from, so the test can check that both the
 * listener and the passed callback ran.
 */
package com.prilaren.indie.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaFormat;

import com.prilaren.indie.bean.Video;
import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.record.CameraMuxer;
import com.prilaren.indie.media.render.CameraRenderer;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.indie.util.AspectUtil;
import com.prilaren.indie.util.CameraHelper;
import com.prilaren.indie.util.VideoMerger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Rules of the camera pipeline that the photo and video jobs rest on (no app start needed). */
@Config(application = Application.class)
public class CameraPipelineTest extends AppTest {

    @Test
    public void coverRectPreviewSizeAndFocusArea() {
        // 3:4 over a 9:16 view grows the width; 9:16 over a square view grows the height.
        assertEquals(new Rect(-180, 0, 1260, 1920), AspectUtil.getCoverRect(1080, 1920, 0.75f));
        assertEquals(new Rect(0, -420, 1080, 1500), AspectUtil.getCoverRect(1080, 1080, 0.5625f));

        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(640, 480);
        shadowOf(parameters).addSupportedPreviewSize(1280, 720);
        shadowOf(parameters).addSupportedPreviewSize(1920, 1080);
        shadowOf(parameters).addSupportedPreviewSize(3840, 2160);
        // Three listed sizes are 9:16 (1280x720, 1920x1080 and 3840x2160), and the helper picks
        // 1920x1080 among them.
        Camera.Size size = CameraHelper.findPreviewSizeByRatio(parameters, 9f / 16);
        assertEquals(1920, size.width);
        // No 3:4 size above 640x480; an unlisted ratio takes the nearest one.
        assertEquals(640, CameraHelper.findPreviewSizeByRatio(parameters, 0.75f).width);
        assertEquals(480, CameraHelper.findPreviewSizeByRatio(parameters, 0.8f).height);

        // A tap at the view's top-left corner gives a 200-unit square at the left and bottom edges
        // of the camera's -1000 to 1000 space.
        Rect corner = CameraHelper.createFocusArea(0, 0, 1080, 1920, 1f).rect;
        assertEquals(new Rect(-1000, 800, -800, 1000), corner);
        camera.release();
    }

    @Test
    public void mergeJoinsClipsInOrderAndRefusesAnotherSize() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        List<Video> clips = new ArrayList<>();
        // Two clips of 3 and 2 bytes; the merged file must hold their data back to back, in list
        // order.
        byte[][] samples = {{1, 2, 3}, {4, 5}};
        for (int i = 0; i < samples.length; i++) {
            clips.add(clip(new File(dir, "clip" + i + ".mp4"), 720, 1280, samples[i]));
        }
        File merged = new File(dir, "merged.mp4");
        VideoMerger.mergeVideos(merged.getPath(), clips);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(merged.toPath()));

        // A 480x640 clip among 720x1280 ones must make the merge throw; any Exception counts.
        clips.add(clip(new File(dir, "clip2.mp4"), 480, 640, new byte[]{6}));
        try {
            VideoMerger.mergeVideos(new File(dir, "merged2.mp4").getPath(), clips);
            fail("clips of another size must not merge");
        } catch (Exception expected) {
        }
    }

    private static Video clip(File file, int width, int height, byte[] data) {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()),
                MediaFormat.createVideoFormat("video/avc", width, height), data);
        Video video = new Video();
        video.setPath(file.getPath());
        return video;
    }

    @Test
    public void recorderMakesClipFileTimesFramesAndFinishes() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec.mp4");
        // Each latch counts two, one from the listener and one from the callback passed to prepare
        // or stop, so zero means both ran.
        CountDownLatch started = new CountDownLatch(2);
        CountDownLatch finished = new CountDownLatch(2);
        CameraMuxer muxer = new CameraMuxer();
        muxer.setListener(new CameraMuxer.CallbackAdapter() {
            @Override
            public void onEncodeStart() {
                started.countDown();
            }

            @Override
            public void onEncodeFinish() {
                finished.countDown();
            }
        });
        muxer.prepare(720, 1280, file.getPath(), new EglCore(null, 1), started::countDown);
        // Checked without waiting, so prepare must have run both start callbacks before it
        // returns.
        assertEquals(0, started.getCount());
        assertTrue(file.exists());

        muxer.drawFrame(1);
        // 50 ms of real time between two frames must show as at least 50,000 in the timestamp.
        Thread.sleep(50);
        muxer.drawFrame(1);
        assertTrue(muxer.getTimestamp() >= 50_000);

        muxer.stop(finished::countDown);
        // Both finish calls may come later, so the test waits up to 5 s for them.
        assertTrue(finished.await(5, TimeUnit.SECONDS));
        muxer.release();
    }

    @Test
    public void shotIsTakenAtRequestedWidthThenOutputSizeReturns() {
        CameraRenderer renderer = new CameraRenderer(null);
        renderer.initialize(new EglCore(null, 1), null);
        List<Bitmap> shots = new ArrayList<>();
        // Before the surface has a size there is nothing to shoot: the shot fails at once.
        renderer.requestShot(540, shots::add);
        assertEquals(Arrays.asList((Bitmap) null), shots);
        shots.clear();

        // With output 1080x1920, a shot at width 540 keeps the 9:16 shape and is 960 high, while
        // -1 takes the full output size. Each render takes the pending shot, so two request and
        // render pairs give two bitmaps.
        renderer.setOutputSize(1080, 1920);
        renderer.setPreviewSize(720, 1280);
        renderer.requestShot(540, shots::add);
        renderer.render();
        renderer.requestShot(-1, shots::add);
        renderer.render();

        assertEquals(2, shots.size());
        assertNotNull(shots.get(0));
        assertEquals(Arrays.asList(540, 960, 1080, 1920), Arrays.asList(shots.get(0).getWidth(),
                shots.get(0).getHeight(), shots.get(1).getWidth(), shots.get(1).getHeight()));
        renderer.release();
    }
}
