/*
 * Plays one audio file through MediaPlayer from a chosen start time, tracking state in two
 * volatile flags. play prepares, seeks and starts. stop is called by the caller or by the
 * completion listener when the file ends, and it leaves the player in a state where play can run
 * again. release frees the player for good.
 */
package com.prilaren.indie.media.audio;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class MediaPlayerWrapper {

    private static final String TAG = MediaPlayerWrapper.class.getSimpleName();

    private MediaPlayer player;


    private volatile boolean playing;
    private volatile boolean sourceSet;


    public MediaPlayerWrapper(String path) throws IOException {
        // At construction player is still null, so this call does nothing.
        release();
        player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        try {
            player.setDataSource(path);
            sourceSet = true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void play(long beginUs) {
        if (player == null) {
            Log.e(TAG, "start: player is null");
            return;
        }
        if (playing) {
            Log.e(TAG, "start: playing");
            return;
        }

        if (!sourceSet) {
            Log.e(TAG, "play: sourceSet = false");
            return;
        }


        try {

            // Set before the blocking prepare so that a second play call during it is refused.
            playing = true;
            // Prepared on every play because a stopped MediaPlayer must be prepared again before
            // start.
            player.prepare();

            // Microseconds to milliseconds: 2,500,000 µs seeks to 2500 ms.
            player.seekTo((int) (beginUs / 1000l));
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            playing = false;
        }
    }

    public void stop() {
        if (player == null) {
            Log.e(TAG, "prepare: player is null");
            return;
        }
        if (!playing) {
            return;
        }
        try {
            playing = false;
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean isPlaying() {
        return playing;
    }

    public void setVolume(float volume) {
        if (player == null) return;

        try {
            player.setVolume(volume, volume);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    public void release() {
        if (player != null) {
            try {
                // Cleared first so that play refuses to run once the player is gone.
                sourceSet = false;
                player.release();
                player = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
