package com.prilaren.indie.media.render;

/**
 * Events of EffectRenderer. Called from the renderer's threads.
 */
public interface PlaybackListener {

    void onPrepared();

    void onPlayerReady();

    void onPlaybackProgress(long positionUs, long durationUs, long rangeStartUs, long rangeEndUs);

    /**
     * The end of the play range was reached.
     */
    void onLoopRestart();

    void onPlaybackStopped();

    void onRenderStarted();

    void onVideoEnd();

    void onSeekStart();

    void onPlayerReset();
}
