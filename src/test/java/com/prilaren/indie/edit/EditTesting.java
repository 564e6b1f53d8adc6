package com.prilaren.indie.edit;

import android.content.Context;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.MainActivity;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.media.render.EffectRenderer;
import com.prilaren.indie.testing.AppDriver;
import com.ryzenrise.indie.cn.R;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Media, waiting and touching for the edit screen's tests. */
final class EditTesting {

    private EditTesting() {
    }

    /** A 400x300 photo as the camera hands it to the editor. */
    static MediaInfo photo() throws IOException {
        File file = new File(AppDriver.context().getCacheDir(), "shot.png");
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, 0x3366CC);
            }
        }
        ImageIO.write(image, "png", file);
        MediaInfo info = new MediaInfo();
        info.mediaType = MediaType.IMAGE;
        info.mediaPath = file.getPath();
        info.width = 400;
        info.height = 300;
        info.durationUs = MediaInfo.DURATION_US_IMAGE_VIDEO;
        info.endTimeUs = info.durationUs;
        return info;
    }

    /** Bytes of one coded frame of the clip. */
    static final int SAMPLE_SIZE = 1024;

    /**
     * A silent 320x240 clip of 0.5 s in 4 frames, as a recording gives it: the device's extractor
     * knows its track (tests use SeekableExtractor), and H.264 coding is a pass-through codec.
     */
    static MediaInfo video() {
        String path = new File(AppDriver.context().getCacheDir(), "clip.mp4").getPath();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setLong(MediaFormat.KEY_DURATION, 500_000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[4 * SAMPLE_SIZE]);
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE,
                (in, out) -> out.put(in)));
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(131072, 131072,
                (in, out) -> out.put(in)));
        MediaInfo info = new MediaInfo();
        info.mediaType = MediaType.VIDEO;
        info.mediaPath = path;
        info.width = 320;
        info.height = 240;
        info.durationUs = 500_000;
        info.endTimeUs = info.durationUs;
        return info;
    }

    /** Camera home opens the editor with the media, as its Edit and Done do (openEditActivity). */
    static EditActivity openEditor(MediaInfo info) {
        MainActivity main = AppDriver.startApp();
        AppDriver.onMain(() -> main.openEditActivity(info));
        EditActivity edit = AppDriver.waitFor(EditActivity.class);
        waitUntil(() -> prepared(edit), 10_000);
        return edit;
    }

    static boolean prepared(EditActivity edit) {
        return ReflectionHelpers.getField(edit, "prepared");
    }

    static EffectRenderer renderer(EditActivity edit) {
        return ReflectionHelpers.getField(edit, "decoderController");
    }

    static <T> T field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** Lets device time and real time pass until the condition holds. */
    static void waitUntil(BooleanSupplier condition, long timeoutMs) {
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
        AppDriver.onMain(() -> list.scrollToPosition(position));
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        return AppDriver.onMain(() -> list.findViewHolderForAdapterPosition(position).itemView);
    }

    static void tap(RecyclerView list, int position) {
        AppDriver.click(item(list, position));
        AppDriver.pause(300);
    }

    /** Taps the item that shows the name (effects and filters). */
    static void tap(RecyclerView list, String name) {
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
            long t = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        });
        AppDriver.idle();
    }

    static Context context() {
        return AppDriver.context();
    }
}
