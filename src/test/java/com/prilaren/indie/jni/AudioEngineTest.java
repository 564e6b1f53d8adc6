/*
 * Runs the native audio library's cropper and mixer on WAV files written by the test, and checks
 * results through peak levels rather than exact samples. wav makes the loudness change per second,
 * so a test can tell which second of a source a frame came from. peak measures a range of 4-byte
 * frames of 16-bit samples. The library is loaded once, before any test of the class.
 */
package com.prilaren.indie.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The real libnative-lib (FFmpeg) behind AudioCropper and AudioMixer. */
public class AudioEngineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("native-lib");
    }

    /** A mono 16-bit 22.05 kHz WAV: amplitudes[i] is the sine amplitude of second i. */
    public static File wav(File file, int... amplitudes) throws IOException {
        // DataOutputStream writes big-endian, but every WAV header field is little-endian, hence
        // each reverseBytes.
        int rate = 22050;
        int n = rate * amplitudes.length;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // The RIFF size is the 36 header bytes that follow this field plus 2 bytes per sample.
            // For 4 s, n is 88200 and the field is 176436.
            out.writeInt(Integer.reverseBytes(36 + 2 * n));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // PCM format 1 and one channel, followed by a byte rate of 2 * rate and a block align
            // of 2 for 16-bit mono.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(2 * rate));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(2 * n));
            for (int i = 0; i < n; i++) {
                // A 441 Hz sine has exactly 50 samples per period at 22050 Hz. The amplitude is
                // the one for the sample's second, i / rate.
                out.writeShort(Short.reverseBytes((short) (amplitudes[i / rate] * Math.sin(2 * Math.PI * 441 * i / rate))));
            }
        }
        return file;
    }

    private static int peak(byte[] pcm, int fromFrame, int toFrame) {
        int max = 0;
        // Frame f starts at byte 4f, and every 16-bit sample in the range counts. The range stops
        // at the array's end. The low byte is masked and the high byte's shift carries the sign.
        for (int i = fromFrame * 4; i < toFrame * 4 && i + 1 < pcm.length; i += 2) {
            max = Math.max(max, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return max;
    }

    @Test
    public void cropperReadsDurationWaveFramesAndSavesACrop() throws IOException {
        // Silent for seconds 0 and 1, amplitude 10000 for seconds 2 and 3.
        File source = wav(tmp.newFile("a.wav"), 0, 0, 10000, 10000);
        AudioCropper cropper = new AudioCropper(source.getPath());
        assertTrue(!cropper.isDestroy());
        assertEquals(4.0, cropper.getDuration(), 0.01);

        // Eight wave points over 4 s give two per second: points 0 to 3 fall in the silent half
        // and 4 to 7 in the loud half.
        short[] wave = cropper.getPCMArray(0, 4000000, 8);
        assertEquals(8, wave.length);
        assertTrue(wave[0] < 100 && wave[3] < 100);
        assertTrue(wave[4] > 5000 && wave[7] > 5000);

        // The 2.5 s start lies in the loud part, while the frame read at 0.5 s lies in the silent
        // part.
        cropper.prepare(2500000);
        byte[] frame = cropper.readNextFrame();
        assertEquals(1024 * 4, frame.length);
        assertTrue(peak(frame, 0, 1024) > 5000);
        assertTrue(peak(cropper.readNextFrame(500000), 0, 1024) < 100);

        File crop = new File(tmp.getRoot(), "crop.m4a");
        // The crop spans 1.5 s to 2.5 s of the source. Its first quarter point covers silent
        // source time 1.5 to 1.75 s and its last covers loud time 2.25 to 2.5 s.
        assertEquals(0, cropper.saveCrop(crop.getPath(), 1500000, 1000000));
        cropper.destroy();
        assertNull(cropper.readNextFrame());

        AudioCropper cropped = new AudioCropper(crop.getPath());
        assertEquals(1.0, cropped.getDuration(), 0.1);
        short[] croppedWave = cropped.getPCMArray(0, 1000000, 4);
        assertTrue(croppedWave[0] < 500 && croppedWave[3] > 5000);
        cropped.destroy();

        // A missing file gives a cropper that is already destroyed and has duration 0, rather than
        // an exception.
        AudioCropper missing = new AudioCropper(new File(tmp.getRoot(), "none.mp3").getPath());
        assertTrue(missing.isDestroy());
        assertEquals(0.0, missing.getDuration(), 0);
    }

    @Test
    public void mixerAddsSoundsAtTheirTimesAndVolumesAndDeletesThemById() throws IOException {
        // The video is 8000 for all 3 s; the music is silent in its second 0 and loud from second
        // 1.
        File video = wav(tmp.newFile("video.wav"), 8000, 8000, 8000);
        File music = wav(tmp.newFile("music.wav"), 0, 12000, 12000);
        AudioMixer mixer = new AudioMixer();
        assertEquals(0, mixer.addSound(new SoundInfo(0, video.getPath(), 0, 0, 0.5f, 1f, false, false, 3000000)));
        // the music starts 1 s into the video, from its own second 1, for 1 s, at full volume
        assertEquals(0, mixer.addSound(new SoundInfo(1, music.getPath(), 1000000, 1000000, 1f, 1f, false, false, 1000000)));
        assertEquals(2, mixer.getAudioCount());
        // A missing file is refused with -1 and is not counted.
        assertEquals(-1, mixer.addSound(new SoundInfo(2, "/none.mp3", 0, 0, 1f, 1f, false, false, 1000000)));

        mixer.prepare(0);
        // The reads at 0.5, 1.5 and 2.5 s fall before, inside and after the music's window of 1 s
        // to 2 s.
        int videoAlone = peak(mixer.readNextFrame(500000), 0, 1024);
        int mixed = peak(mixer.readNextFrame(1500000), 0, 1024);
        int afterMusic = peak(mixer.readNextFrame(2500000), 0, 1024);
        // The expected levels carry a factor of sqrt(0.5). The video alone at volume 0.5 gives
        // 8000 * 0.5 * 0.707, about 2828. With the music's 12000 added it gives 16000 * 0.707,
        // about 11314.
        assertEquals(8000 * 0.5 * Math.sqrt(0.5), videoAlone, 150);
        assertEquals((8000 * 0.5 + 12000) * Math.sqrt(0.5), mixed, 300);
        assertEquals(videoAlone, afterMusic, 150);

        mixer.deleteSound(1);
        assertEquals(1, mixer.getAudioCount());
        assertEquals(videoAlone, peak(mixer.readNextFrame(1500000), 0, 1024), 150);

        SoundInfo louder = new SoundInfo(0, video.getPath(), 0, 0, 1f, 1f, false, false, 3000000);
        mixer.updateSound(louder);
        // Volume 1 doubles the video's level, to about 5657.
        assertEquals(2 * videoAlone, peak(mixer.readNextFrame(1600000), 0, 1024), 300);
        mixer.destroy();
        assertEquals(0, mixer.getAudioCount());
    }
}
