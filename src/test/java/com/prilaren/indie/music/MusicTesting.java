package com.prilaren.indie.music;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.providers.media.MediaProvider;
import com.prilaren.indie.activity.AlbumActivity;
import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.MusicActivity;
import com.prilaren.indie.activity.VideoCropActivity;
import com.prilaren.indie.jni.AudioEngineTest;
import com.prilaren.indie.testing.AppDriver;
import com.ryzenrise.indie.cn.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import server.StubServer;

/** The device, the server and the user's steps that the music and trim tests share. */
final class MusicTesting {

    private MusicTesting() {
    }

    static StubServer server() {
        try {
            return StubServer.startLocal(new File("stubs/server/data"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The device plays any audio file for 4 s. */
    static void playableAudio() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /**
     * A clip in the device's Movies folder: the device's retriever knows its size, duration and 15
     * thumbnails, its extractor the H.264 track and, with amplitudes (the 441 Hz tone of each
     * second), an AAC track whose sound the file itself holds for the app's own decoder; H.264
     * and AAC coding are pass-through codecs of the device, the AAC encoder being audioEncoder.
     */
    static File deviceVideo(int width, int height, long durationUs, ShadowMediaCodec.CodecConfig.Codec audioEncoder,
                            int... amplitudes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/clip.mp4");
        file.getParentFile().mkdirs();
        AudioEngineTest.wav(file, amplitudes);
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationUs / 1000);
        if (amplitudes.length > 0) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
        }
        float step = durationUs * 1f / 16;
        for (int i = 0; i < 15; i++) {
            ShadowMediaMetadataRetriever.addFrame(path, (long) ((i + 1) * step), Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        }
        DataSource source = DataSource.toDataSource(path);
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", width, height);
        video.setLong(MediaFormat.KEY_DURATION, durationUs);
        ShadowMediaExtractor.addTrack(source, video, new byte[4096]);
        if (amplitudes.length > 0) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), new byte[16]);
        }
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(131072, 131072, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("video/avc", passThrough);
        ShadowMediaCodec.addEncoder("video/avc", passThrough);
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, audioEncoder));
        return file;
    }

    /** The app starts, the album opens from camera home and the clip is picked: the trim screen. */
    static VideoCropActivity openCrop() {
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
        Activity main = AppDriver.startApp();
        AppDriver.click(main, R.id.iv_menu_gallery);
        AlbumActivity album = AppDriver.waitFor(AlbumActivity.class);
        AppDriver.click(row(album.findViewById(R.id.rv_photos), 0));
        VideoCropActivity crop = AppDriver.waitFor(VideoCropActivity.class);
        waitUntil(() -> ReflectionHelpers.getField(crop, "decoderReady"));
        return crop;
    }

    /** The clip picked in the album and kept whole in the trim screen: the editor. */
    static EditActivity openEditor() {
        AppDriver.click(openCrop(), R.id.iv_done);
        EditActivity edit = AppDriver.waitFor(EditActivity.class);
        waitUntil(() -> ReflectionHelpers.getField(edit, "prepared"));
        return edit;
    }

    /** Editor menu Music, then Add in the music panel. */
    static MusicActivity openLibrary(EditActivity edit) {
        View add = AppDriver.onMain(() -> edit.findViewById(R.id.tv_music_add));
        if (add == null || !add.isShown()) {
            AppDriver.click(edit, R.id.tv_menu_music);
            waitUntil(() -> edit.findViewById(R.id.tv_music_add) != null && edit.findViewById(R.id.tv_music_add).isShown());
        }
        AppDriver.click(edit, R.id.tv_music_add);
        return AppDriver.waitFor(MusicActivity.class);
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!AppDriver.onMain(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 60 s");
            }
            AppDriver.pause(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The row at the adapter position once the list has laid it out. */
    static View row(RecyclerView list, int position) {
        AppDriver.onMain(() -> list.scrollToPosition(position));
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        View item = AppDriver.onMain(() -> list.findViewHolderForAdapterPosition(position).itemView);
        assertNotNull(item);
        return item;
    }

    static String text(View parent, int id) {
        return AppDriver.onMain(() -> ((TextView) parent.findViewById(id)).getText().toString());
    }
}
