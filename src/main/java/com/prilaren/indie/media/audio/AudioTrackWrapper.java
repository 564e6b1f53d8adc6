/*
 * Feeds raw PCM bytes to a streaming AudioTrack fixed at 44100 Hz, stereo, 16-bit. Callers play,
 * write byte arrays as they are produced, and stop or release. After release the track field is
 * null and every method becomes a no-op, while isReady lets callers check that the track
 * initialized.
 */
package com.prilaren.indie.media.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioTrackWrapper {

    private static final String TAG = AudioTrackWrapper.class.getSimpleName();
    private AudioTrack audioTrack;
    private float volume;

    public AudioTrackWrapper() {
        // The smallest buffer the platform allows for this format; in stream mode write blocks
        // until the data fits.
        int minBufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

        audioTrack.setStereoVolume(1.0f, 1.0f);
        volume = 1.f;

    }

    public void play() {
        if (audioTrack == null) {
            Log.e(TAG, "play: audioTrack is null");
            return;
        }
        try {
            audioTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void stop() {
        if (audioTrack == null) {
            Log.e(TAG, "play: audioTrack is null");
            return;
        }
        try {
            audioTrack.stop();
            // Flush after stop discards queued data so the next play does not replay it.
            audioTrack.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isReady() {
        return audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED;
    }

    public void write(byte[] audioData) {
        // Reads the field once so a release between the null check and the write cannot null it
        // mid-call.
        AudioTrack track = audioTrack;
        if (track == null) {
            return;
        }
        try {
            track.write(audioData, 0, audioData.length);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void setVolume(float volume) {
        if (audioTrack == null) {
            return;
        }
        // Clamps to 0..1: 1.5 becomes 1.0 and -0.2 becomes 0.0.
        volume = Math.min(1.f, Math.max(0.f, volume));
        this.volume = volume;
        audioTrack.setStereoVolume(volume, volume);
    }

    public void release() {
        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

}
