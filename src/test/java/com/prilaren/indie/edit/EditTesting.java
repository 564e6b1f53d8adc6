/*
 * Drives the app the way a user would, to reach the edit screen under Robolectric, with its media
 * shadows standing in for the device's camera, extractor, codecs and media store. The photo path
 * and the video path both start the app, fire the camera surface callbacks, wait for the camera to
 * open, act on the camera screen, then wait for EditActivity and its prepared flag. waitUntil
 * polls a condition on the main thread, and item, tap and drag build on it and on AppDriver to
 * touch lists and views. Private app fields are read by reflection under their exact names, so a
 * renamed field breaks these helpers at run time.
 */
package com.prilaren.indie.edit;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.bean.Video;
import com.prilaren.indie.media.CameraSurfaces;
import com.prilaren.indie.media.render.EffectRenderer;
import com.prilaren.indie.media.view.CameraView;
import com.prilaren.indie.testing.AppDriver;
import com.ryzenrise.indie.cn.R;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Media, waiting and touching for the edit screen's tests. */
final class EditTesting {

    private EditTesting() {
    }

    /** Bytes of one coded frame of a recorded clip. */
    static final int SAMPLE_SIZE = 1024;

    /** The user's way: the camera screen takes a photo, and its Edit opens the editor. */
    static EditActivity shootPhotoAndEdit() {
        MainActivity main = AppDriver.startApp();
        CameraView camera = main.findViewById(R.id.view_camera);
        // No window surface exists under Robolectric, so the surface callbacks are fired by hand
        // before waiting for the camera to open.
        CameraSurfaces.create(camera);
        waitUntil(camera::isCameraOpened, 10_000);
        RecyclerView modes = main.findViewById(R.id.view_mode_menu);
        // The mode at adapter position 2 is chosen before the shutter is pressed. The row must
        // already be laid out, because findViewHolderForAdapterPosition returns null for a row
        // that is not.
        AppDriver.click(AppDriver.onMain(() -> modes.findViewHolderForAdapterPosition(2).itemView));
        AppDriver.click(main, R.id.view_shoot);
        ViewGroup root = main.findViewById(R.id.rl_root);
        // Polls for up to 20 s for the shot's preview: the root's last child counts once its
        // iv_picture shows a drawable.
        long end = System.currentTimeMillis() + 20_000;
        View shot = null;
        while (shot == null && System.currentTimeMillis() < end) {
            shot = AppDriver.onMain(() -> {
                View last = root.getChildAt(root.getChildCount() - 1);
                ImageView picture = last.findViewById(R.id.iv_picture);
                return picture != null && picture.getDrawable() != null ? last : null;
            });
            // Each pass posts a camera frame, because the render thread takes a pending shot only
            // while it draws a frame.
            CameraSurfaces.frame(camera);
            AppDriver.pause(20);
        }
        // If no shot appeared within 20 s, shot is still null here and the test stops on it.
        AppDriver.click(shot.findViewById(R.id.iv_shot_edit));
        EditActivity edit = AppDriver.waitFor(EditActivity.class);
        // The editor is ready only once its private prepared field turns true.
        waitUntil(() -> prepared(edit), 10_000);
        return edit;
    }

    /**
     * The user's way for a video: the camera screen records a clip of about a second and its
     * Done opens the editor with it. The device's extractor and media store know the files as a
     * device's would (4 frames), and H.264 coding is a pass-through codec.
     */
    static EditActivity recordAndDone() {
        MainActivity main = AppDriver.startApp();
        CameraView camera = main.findViewById(R.id.view_camera);
        CameraSurfaces.create(camera);
        waitUntil(camera::isCameraOpened, 10_000);
        // The pass-through H.264 codecs are registered before recording starts, so an encoder
        // exists when the clip is coded.
        registerCodecs();
        // Two taps on record about 1.2 s apart, with a frame posted every 20 ms in between, make
        // the clip of about a second.
        AppDriver.click(main, R.id.view_record);
        long end = System.currentTimeMillis() + 1200;
        while (System.currentTimeMillis() < end) {
            CameraSurfaces.frame(camera);
            AppDriver.pause(20);
        }
        AppDriver.click(main, R.id.view_record);
        File dir = null;
        end = System.currentTimeMillis() + 10_000;
        List<Video> clips = null;
        // Waits up to 10 s for videoClips to hold a clip whose file has bytes and for encodeIdle
        // to be set. Both are read on the main thread. On timeout the loop just falls through.
        while (System.currentTimeMillis() < end) {
            clips = AppDriver.onMain(() -> field(main, "videoClips"));
            if (!clips.isEmpty() && new File(clips.get(0).getPath()).length() > 0
                    && (boolean) AppDriver.onMain(() -> field(main, "encodeIdle"))) break;
            CameraSurfaces.frame(camera);
            AppDriver.pause(20);
        }
        // Each clip gets an extractor track, and its name goes into known so that the merged file
        // can be told apart from the clips in the same folder. dir ends as the last clip's folder,
        // and stays null if there are no clips.
        Set<String> known = new HashSet<>();
        for (Video clip : clips) {
            addTrack(clip.getPath());
            dir = new File(clip.getPath()).getParentFile();
            known.add(new File(clip.getPath()).getName());
        }
        // An effectively final copy, so the lambda below can use it.
        File folder = dir;
        // the merge runs in the background and the screen then reads the result's metadata: the
        // device's media store knows the merged file as soon as it is written
        AppDriver.onMain(() -> {
            // Done is clicked and the folder is polled inside one main-thread block, so the screen
            // cannot act on the merge's result until the metadata and track below are registered.
            main.findViewById(R.id.iv_video_done).performClick();
            long until = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < until) {
                // The first nonempty file not among the clips is taken as the merged one. It is
                // described as 320x240 and 500 ms, which matches the track addTrack gives it.
                for (File f : folder.listFiles()) {
                    if (!known.contains(f.getName()) && f.length() > 0) {
                        DataSource source = DataSource.toDataSource(f.getPath());
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
                        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "500");
                        addTrack(f.getPath());
                        return;
                    }
                }
                SystemClock.sleep(10);
            }
            // Reached only when no new file appeared within 10 s.
            throw new AssertionError("no merged file");
        });
        EditActivity edit = AppDriver.waitFor(EditActivity.class);
        waitUntil(() -> prepared(edit), 10_000);
        return edit;
    }

    /**
     * Registers a 320x240 AVC track of 500 ms whose data is four SAMPLE_SIZE frames, so
     * SeekableExtractor spreads 4096 bytes over 500,000 µs, which is 125 ms per frame.
     */
    private static void addTrack(String path) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setLong(MediaFormat.KEY_DURATION, 500_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[4 * SAMPLE_SIZE]);
    }

    /**
     * Both codecs copy input to output unchanged. The decoder's buffers hold one frame and the
     * encoder's hold 131072 bytes.
     */
    private static void registerCodecs() {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE,
                (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(131072, 131072,
                (in, out) -> out.put(in)));
    }

    /**
     * Reads the private boolean by reflection; waitUntil calls it on the main thread.
     */
    static boolean prepared(EditActivity edit) {
        return ReflectionHelpers.getField(edit, "prepared");
    }

    static EffectRenderer renderer(EditActivity edit) {
        // The renderer lives in the activity's decoderController field and is returned as an
        // EffectRenderer.
        return ReflectionHelpers.getField(edit, "decoderController");
    }

    /**
     * T is unchecked: if the caller's type does not match the field's value, the cast fails where
     * the result is used.
     */
    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** Lets device time and real time pass until the condition holds. */
    static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is checked only after a miss, so a condition that already holds returns
        // without any wait. An interrupt ends only the 20 ms sleep and leaves the flag set for the
        // caller.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!AppDriver.onMain(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            AppDriver.pause(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The list item at the adapter position, once the list has laid it out. */
    static View item(RecyclerView list, int position) {
        // Scrolling first makes RecyclerView bind the row. The holder is then fetched again on the
        // main thread once it exists, waiting up to 15 s.
        AppDriver.onMain(() -> list.scrollToPosition(position));
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 15_000);
        return AppDriver.onMain(() -> list.findViewHolderForAdapterPosition(position).itemView);
    }

    static void tap(RecyclerView list, int position) {
        // The 300 ms pause after the click gives the app time to respond before the caller checks
        // anything.
        AppDriver.click(item(list, position));
        AppDriver.pause(300);
    }

    /** Taps the item that shows the name (effects and filters). */
    static void tap(RecyclerView list, String name) {
        // The count is read once. Each row is scrolled into view by item in turn until the name
        // matches, and rows without tv_name are skipped.
        int count = AppDriver.onMain(() -> list.getAdapter().getItemCount());
        for (int i = 0; i < count; i++) {
            TextView label = item(list, i).findViewById(R.id.tv_name);
            if (label != null && name.contentEquals(label.getText())) {
                tap(list, i);
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }

    /** A one-finger drag by (dx, dy) starting at (x, y) of the view. */
    static void drag(View view, float x, float y, float dx, float dy) {
        AppDriver.onMain(() -> {
            // All four events share the down time t and are 10 ms apart, and the first move goes
            // through the midpoint. For example, from (100, 50) by (40, 0): down at x 100, moves
            // at 120 and 140, up at 140.
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        });
        AppDriver.idle();
    }

}
