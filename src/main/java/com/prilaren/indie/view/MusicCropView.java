/*
 * Shows an audio waveform in a horizontal scroll view behind a fixed segment that marks the part
 * of the music being cut, and converts between scroll offsets and positions in the music. setMedia
 * must come first: onWaveData and reportPosition return early until the media info and music are
 * set and the cut duration is nonzero. The wave is scaled so that the segment's width stands for
 * the cut duration. Scroll changes are passed on to a WaveScrollListener as fractions of the
 * wave's width.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.bean.Music;
import com.prilaren.indie.util.ResultCallback;
import com.ryzenrise.indie.cn.R;

/**
 * 音频裁剪 view
 */
public class MusicCropView extends RelativeLayout implements CustomScrollView.ScrollChangedListener {

    private CustomScrollView scrollView;
    private View segmentView;
    private WaveView waveView;
    protected Music music;
    private MediaInfo mediaInfo;
    private volatile boolean waveReady;

    public MusicCropView(Context context) {
        this(context, null);
    }

    public MusicCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = inflate(context, R.layout.view_music_crop, this);
        scrollView = view.findViewById(R.id.scroll_view);
        segmentView = view.findViewById(R.id.view_music_segment);
        waveView = view.findViewById(R.id.view_wave);
    }

    private void bindScrollView() {
        scrollView.setScrollChangedListener(this);
        resetWave();
    }

    public void setMedia(MediaInfo mediaInfo, Music music) {
        this.mediaInfo = mediaInfo;
        this.music = music;
        this.waveReady = false;
        bindScrollView();
    }

    public void onWaveData(final short[] wave) {
        if (mediaInfo == null || mediaInfo.getCutDuration() == 0 || music == null)
            return;
        if (segmentView == null) return;
        // Posting on the segment view moves the drawing onto the UI thread, so wave data may
        // arrive from any thread.
        segmentView.post(() -> drawWave(wave));
    }

    private void drawWave(short[] wave) {
        // Scales the segment's width by music length over cut length: a 300 px segment, a 60 s
        // track and a 15 s cut give a 1200 px wave.
        int waveWidth = (int) (segmentView.getWidth() * music.durationUs * 1.0f / mediaInfo.getCutDuration());
        waveView.setWave(wave, waveWidth);
        waveReady = true;

        // Start offset is the fraction of the music before the start time across the wave, the
        // scale onScrollEnd reads back. A 15 s start in 60 s with width 1200 gives 0.25 × 1200 = 300.
        int offset = (int) (music.starTimeUs * 1.0f / music.durationUs * waveWidth);
        if (waveView == null) return;
        // The scroll is deferred by 40 ms rather than done inline.
        waveView.postDelayed(() -> scrollToX(offset), 40);
    }

    private void scrollToX(int offset) {
        if (scrollView == null) return;
        scrollView.scrollTo(offset, 0);
    }

    public void resetWave() {
        waveView.clearWave();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A size is recorded before super runs, so the view still has one if super throws
        // IllegalStateException, which is only logged.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void requestPosition(final ResultCallback callback) {
        if (segmentView == null)
            return;
        segmentView.postDelayed(() -> reportPosition(callback), 50);
    }

    private void reportPosition(ResultCallback callback) {
        if (mediaInfo == null || music == null || mediaInfo.getCutDuration() == 0)
            return;

        // Lines that fit in the segment, times the music-to-cut ratio. A 300 px segment with 2 px
        // spacing and 4 px lines holds 50 lines; with durationUs 60,000,000 over a cut duration of
        // 15,000,000 the ratio is 4.0, so the callback gets 200.
        int visibleLineCount = (int) (segmentView.getWidth() * 1.0f / (waveView.getLineSpace() + waveView.getLineWidth()));
        float lineUs = music.durationUs * 1.0f / mediaInfo.getCutDuration();
        if (callback != null)  {
            callback.result(Math.round(visibleLineCount *  lineUs));
        }
    }

    public void setWaveScrollListener(WaveScrollListener l) {
        waveScrollListener = l;
    }

    public void setProgress(long currentTimeUs, long musicDurationUs) {
        // The fraction of the music is mapped onto the wave's width, as in onScrollEnd.
        int x = (int) (currentTimeUs * 1.0f / musicDurationUs * waveView.getWaveWidth());
        // For example, 30 s into a 60 s track with a 1200 px wave scrolls to x = 600.
        scrollView.scrollTo(x, 0);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        // Divides by the wave view's own width, whereas onScrollEnd divides by the wave width
        // passed to setWave.
        float offset = 1.0f * scrollView.getScrollX() / waveView.getWidth();
        if (waveScrollListener != null) {
            waveScrollListener.onScroll(offset);
        }
    }

    @Override
    public void onDragStart() {
        if (waveScrollListener != null) {
            waveScrollListener.onDragStart();
        }
    }

    @Override
    public void onScrollEnd() {
        if (scrollView == null || waveView == null) return;

        float offsetPercent = 1.0f * scrollView.getScrollX() / waveView.getWaveWidth();
        if (waveScrollListener != null) {
            waveScrollListener.onScrollEnd(offsetPercent);
        }
    }

    private WaveScrollListener waveScrollListener;

    public interface WaveScrollListener {

        void onDragStart();

        /**
         * @param offset scroll position as a fraction of the wave view's width (0: far left)
         */
        void onScroll(float offset);

        void onScrollEnd(float offset);
    }

}
