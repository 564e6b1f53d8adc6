/*
 * Tests the music screens end to end. Each test opens the editor on a device clip from
 * MusicTesting, then works the library, the device's sound list or the editor's music panel
 * through taps, scrolls and slider drags. The chosen music is read back from the editor's private
 * music panel, and results are checked in its fields, in the files written and in the audio the
 * export encodes. Device sounds are WAV tones written to external storage with durations
 * registered in Robolectric's metadata retriever.
 */
package com.prilaren.indie.music;

import static com.prilaren.indie.music.MusicTesting.openEditor;
import static com.prilaren.indie.music.MusicTesting.openLibrary;
import static com.prilaren.indie.music.MusicTesting.row;
import static com.prilaren.indie.music.MusicTesting.text;
import static com.prilaren.indie.music.MusicTesting.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.prilaren.indie.activity.EditActivity;
import com.prilaren.indie.activity.MusicActivity;
import com.prilaren.indie.activity.PhoneSoundActivity;
import com.prilaren.indie.activity.SaveActivity;
import com.prilaren.indie.activity.VipActivity;
import com.prilaren.indie.activity.panel.MusicPanel;
import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.jni.AudioEngineTest;
import com.prilaren.indie.testing.AppDriver;
import com.prilaren.indie.testing.AppTest;
import com.prilaren.indie.view.CustomScrollView;
import com.prilaren.indie.view.WaveView;
import com.prilaren.utils.FileUtil;
import com.ryzenrise.indie.cn.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

/** Library music, device sounds, the music panel and the export with music. */
public class MusicJobsTest extends AppTest {

    @Before
    public void device() {
        MusicTesting.server();
        MusicTesting.playableAudio();
    }

    /**
     * currentMusic is read on the main thread; null means no music is chosen.
     */
    private static Music music(EditActivity edit) {
        MusicPanel panel = ReflectionHelpers.getField(edit, "musicPanel");
        return AppDriver.onMain(() -> panel.currentMusic);
    }

    @Test
    public void libraryMusicDownloadsPlaysCollectsAndIsSelected() throws Exception {
        MusicTesting.deviceVideo(320, 240, 3_000_000, (in, out) -> out.put(in), 1, 1, 1);
        EditActivity edit = openEditor();
        MusicActivity library = openLibrary(edit);
        RecyclerView categories = library.findViewById(R.id.rv_categories);
        RecyclerView musics = library.findViewById(R.id.rv_musics);
        // Row 0 is the favourites category and row 2 is Calm; row 1's first track is the one used
        // below.
        assertEquals("Favorite", text(row(categories, 0), R.id.tv_category));
        assertEquals("Calm", text(row(categories, 2), R.id.tv_category));
        AppDriver.click(row(categories, 1));
        View sunny = row(musics, 0);
        assertEquals("Sunny Steps", text(sunny, R.id.tv_name));
        assertEquals("bright", text(sunny, R.id.tv_tag));
        assertEquals("00:04", text(sunny, R.id.tv_duration));

        AppDriver.click(sunny.findViewById(R.id.iv_download));
        // The download has finished once the row's play button turns selected, and the file then
        // lies in musicsDir.
        waitUntil(() -> row(musics, 0).findViewById(R.id.iv_play).isSelected());
        File track = new File(RemoteConfigManager.musicsDir, "pop_sunny.m4a");
        assertTrue(track.length() > 0);
        AppDriver.click(row(musics, 0).findViewById(R.id.iv_play));
        assertFalse(row(musics, 0).findViewById(R.id.iv_play).isSelected());

        AppDriver.click(row(musics, 0).findViewById(R.id.iv_collect));
        assertTrue(row(musics, 0).findViewById(R.id.iv_collect).isSelected());
        // Row 1 opens VipActivity rather than a track; closing it returns to the library.
        AppDriver.click(row(musics, 1));
        VipActivity vip = AppDriver.waitFor(VipActivity.class);
        AppDriver.onMain(vip::finish);
        AppDriver.waitFor(MusicActivity.class);

        // Select goes back to the editor with the downloaded file as its music.
        AppDriver.click(row(musics, 0).findViewById(R.id.iv_select));
        AppDriver.waitFor(EditActivity.class);
        waitUntil(() -> music(edit) != null);
        assertEquals(track.getPath(), music(edit).path);
        assertEquals("Sunny Steps", music(edit).libMusicName);

        File favorites = new File(RemoteConfigManager.musicsDir, "favorites_musics.json");
        // Collecting writes pop_sunny into favorites_musics.json. Once it is there, a newly opened
        // library lists Sunny Steps first under favourites.
        waitUntil(() -> favorites.exists() && FileUtil.readString(favorites.getPath()).contains("pop_sunny"));
        AppDriver.click(edit, R.id.iv_music_crop_done);
        MusicActivity again = openLibrary(edit);
        AppDriver.click(row(again.findViewById(R.id.rv_categories), 0));
        assertEquals("Sunny Steps", text(row(again.findViewById(R.id.rv_musics), 0), R.id.tv_name));
    }

    @Test
    public void deviceSoundsListByNamePreviewAndAddOrRefuse() throws Exception {
        // Three sounds with mixed names and extensions, all holding WAV data.
        File zebra = deviceSound("Music/Zebra.mp3", 6);
        deviceSound("Music/apple.m4a", 2);
        deviceSound("Recordings/Memo.amr", 2);
        MusicTesting.deviceVideo(320, 240, 3_000_000, (in, out) -> out.put(in), 1, 1, 1);
        EditActivity edit = openEditor();
        MusicActivity library = openLibrary(edit);
        AppDriver.click(library, R.id.ll_import_music);
        PhoneSoundActivity sounds = AppDriver.waitFor(PhoneSoundActivity.class);
        RecyclerView list = sounds.findViewById(R.id.recycler_view);
        // The list is sorted by title regardless of case: apple, Memo, Zebra.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("apple", text(row(list, 0), R.id.title_label));
        assertEquals("Memo", text(row(list, 1), R.id.title_label));
        assertEquals("Zebra", text(row(list, 2), R.id.title_label));
        // The duration shown comes from the 6000 ms registered in the metadata.
        assertEquals("00:06", text(row(list, 2), R.id.duration_label));

        AppDriver.click(row(list, 2));
        // Tapping a row previews it, which shows as the pause image on its play button.
        assertEquals(R.drawable.btn_pause, drawable(row(list, 2).findViewById(R.id.play_btn)));
        // Memo.amr is refused with the format_not_support toast, though its data is the same WAV
        // as the accepted sounds.
        AppDriver.click(row(list, 1).findViewById(R.id.add_btn));
        assertEquals(sounds.getString(R.string.format_not_support), AppDriver.lastToast());
        AppDriver.click(row(list, 2).findViewById(R.id.add_btn));
        AppDriver.waitFor(EditActivity.class);
        waitUntil(() -> music(edit) != null);
        assertEquals(zebra.getPath(), music(edit).path);
        assertEquals(6_000_000, music(edit).durationUs, 50_000);
    }

    /** An audio file on the device: a WAV tone of the seconds given (its name's type aside). */
    private static File deviceSound(String path, int seconds, int... amplitudes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        // With no amplitudes, every second is 8000. When amplitudes are given, they alone set the
        // WAV's length, and seconds sets only the registered duration.
        int[] levels = amplitudes.length > 0 ? amplitudes : new int[seconds];
        if (amplitudes.length == 0) Arrays.fill(levels, 8000);
        AudioEngineTest.wav(file, levels);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + seconds * 1000);
        return file;
    }

    private static int drawable(View image) {
        // Robolectric's shadow tells which resource the image's drawable was made from.
        return AppDriver.onMain(() -> shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void editorShowsTheWaveCropsByScrollingSetsVolumesAndRemoves() throws Exception {
        EditActivity edit = editorWithSong((in, out) -> out.put(in), 1, 1, 1);
        WaveView wave = edit.findViewById(R.id.view_wave);
        CustomScrollView scroll = edit.findViewById(R.id.scroll_view);
        // Waits until the wave has a width and the view is laid out wider than the wave.
        waitUntil(() -> wave.getWaveWidth() > 0 && wave.getWidth() > wave.getWaveWidth());
        AppDriver.pause(100); // the wave scrolls to the music's start 40 ms after it is drawn
        assertEquals(0, (int) AppDriver.onMain(scroll::getScrollX));
        short[] peaks = ReflectionHelpers.getField(wave, "wave");
        // The song's first 2 s are silent and the rest is loud, so the first peak is low and the
        // last is high.
        assertTrue(peaks[0] < 100 && peaks[peaks.length - 1] > 5000);

        // A third of the wave's width over the 6 s song moves the start to about 2 s.
        scrollWave(scroll, wave.getWaveWidth() / 3);
        assertEquals(2_000_000, music(edit).starTimeUs, 100_000);
        // the clip played from the scroll's end to its end, and the preview with it
        MusicPanel panel = ReflectionHelpers.getField(edit, "musicPanel");
        // The preview player sits inside the panel's audioPlayer.
        MediaPlayer preview = ReflectionHelpers.getField(ReflectionHelpers.getField(panel, "audioPlayer"), "player");
        waitUntil(() -> !edit.isPlaying() && shadowOf(preview).getState() == ShadowMediaPlayer.State.STOPPED);
        AppDriver.click(edit, R.id.iv_music_crop_done);
        // The crop is reopened, scrolled to 0 and cancelled, so the start and the scroll position
        // go back to the kept 2 s.
        AppDriver.click(edit, R.id.tv_music_crop);
        scrollWave(scroll, 0);
        assertEquals(0, music(edit).starTimeUs);
        AppDriver.click(edit, R.id.iv_music_crop_cancel);
        assertEquals(2_000_000, music(edit).starTimeUs, 100_000);
        assertEquals(wave.getWaveWidth() / 3, AppDriver.onMain(scroll::getScrollX), 2);

        // Volumes confirmed with Done are kept and a later change cancelled is dropped. The
        // video's volume lands in the editor's mediaInfo. Slider positions match within 0.03.
        AppDriver.click(edit, R.id.tv_music_volume);
        slide(edit.findViewById(R.id.seekbar_music_volume), 0.5f);
        slide(edit.findViewById(R.id.seekbar_video_volume), 0.25f);
        AppDriver.click(edit, R.id.iv_music_volume_done);
        assertEquals(0.5f, music(edit).volume, 0.03f);
        AppDriver.click(edit, R.id.tv_music_volume);
        slide(edit.findViewById(R.id.seekbar_music_volume), 1f);
        AppDriver.click(edit, R.id.iv_music_volume_cancel);
        assertEquals(0.5f, music(edit).volume, 0.03f);
        MediaInfo info = ReflectionHelpers.getField(edit, "mediaInfo");
        assertEquals(0.25f, info.volume, 0.03f);

        // Done keeps the music as it stands; the menu then reopens the panel.
        AppDriver.click(edit, R.id.iv_music_done);
        Music kept = music(edit);
        AppDriver.click(edit, R.id.tv_menu_music);
        // a new start picked, then the music removed: Cancel brings back the music as it was
        AppDriver.click(edit, R.id.tv_music_crop);
        scrollWave(scroll, 0);
        AppDriver.click(edit, R.id.iv_music_crop_done);
        AppDriver.click(edit, R.id.tv_music_remove);
        assertEquals(null, music(edit));
        AppDriver.click(edit, R.id.iv_music_cancel);
        assertEquals(kept.path, music(edit).path);
        assertEquals(2_000_000, music(edit).starTimeUs, 100_000);
    }

    /** A 6 s song on the device, silent for 2 s, added to the clip in the editor from the device's sounds. */
    private EditActivity editorWithSong(ShadowMediaCodec.CodecConfig.Codec audioEncoder, int... clipAmplitudes) throws Exception {
        // Silent for seconds 0 and 1, then 12000 for seconds 2 to 5, which makes a 6 s song.
        deviceSound("Music/song.wav", 6, 0, 0, 12000, 12000, 12000, 12000);
        MusicTesting.deviceVideo(320, 240, 3_000_000, audioEncoder, clipAmplitudes);
        EditActivity edit = openEditor();
        AppDriver.click(openLibrary(edit), R.id.ll_import_music);
        PhoneSoundActivity sounds = AppDriver.waitFor(PhoneSoundActivity.class);
        RecyclerView list = sounds.findViewById(R.id.recycler_view);
        // Only the song is on the device, so the list has one row.
        waitUntil(() -> list.getAdapter().getItemCount() == 1);
        AppDriver.click(row(list, 0).findViewById(R.id.add_btn));
        AppDriver.waitFor(EditActivity.class);
        waitUntil(() -> music(edit) != null);
        return edit;
    }

    /** The user drags the wave to x and lets go. */
    private static void scrollWave(CustomScrollView scroll, int x) {
        // The scroll is set directly, between a down and an up at a fixed point, so the app sees a
        // touch that ends at x. The 300 ms pause lets it react.
        AppDriver.onMain(() -> {
            long t = SystemClock.uptimeMillis();
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
            scroll.scrollTo(x, 0);
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 100, 10, 0));
        });
        AppDriver.pause(300);
    }

    /** The user drags the slider's thumb to the fraction of its track. */
    private static void slide(SeekBar bar, float fraction) {
        AppDriver.onMain(() -> {
            // x lies the fraction of the way along the track between the paddings. For example,
            // 0.5 on a bar 400 wide with padding 20 on each side gives 20 + 0.5 * 360 = 200.
            float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
            long t = SystemClock.uptimeMillis();
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        });
        AppDriver.idle();
    }

    @Test
    public void exportedAudioIsTheVideoSoundMixedWithTheCroppedMusic() throws Exception {
        // Every PCM byte the audio encoder receives is copied here under a lock and then passed
        // through; the same lock guards the read below.
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        EditActivity edit = editorWithSong((in, out) -> {
            byte[] pcm = new byte[in.remaining()];
            in.get(pcm);
            synchronized (encoded) {
                encoded.write(pcm, 0, pcm.length);
            }
            out.put(pcm);
        }, 4000, 4000, 4000);
        WaveView wave = edit.findViewById(R.id.view_wave);
        waitUntil(() -> wave.getWaveWidth() > 0 && wave.getWidth() > wave.getWaveWidth());
        AppDriver.pause(100);
        // The music's start moves to 2 s, and the music volume is then set to one half.
        scrollWave(edit.findViewById(R.id.scroll_view), wave.getWaveWidth() / 3);
        AppDriver.click(edit, R.id.iv_music_crop_done);
        AppDriver.click(edit, R.id.tv_music_volume);
        slide(edit.findViewById(R.id.seekbar_music_volume), 0.5f);
        AppDriver.click(edit, R.id.iv_music_volume_done);
        AppDriver.click(edit, R.id.iv_music_done);

        // Done starts the export; once the save screen opens, the bytes encoded so far are read.
        AppDriver.click(edit, R.id.iv_done);
        AppDriver.waitFor(SaveActivity.class);
        byte[] pcm;
        synchronized (encoded) {
            pcm = encoded.toByteArray();
        }
        assertTrue(pcm.length >= 44100);
        int peak = 0;
        // The first 44100 bytes are read as 16-bit little-endian samples. The expected peak is
        // (4000 + 12000 * 0.5) * sqrt(0.5), about 7071, within 400.
        for (int i = 0; i + 1 < 44100; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        // the video's 4000 and, from its second 2, the music's 12000 at half volume (mono shared on two channels)
        assertEquals((4000 + 6000) * Math.sqrt(0.5), peak, 400);
    }
}
