/*
 * setWave stores the peaks and a target width, then requests layout, so onMeasure widens the view
 * to waveWidth plus 40 dp on each side. onDraw samples the peaks at evenly spaced x positions and
 * draws each as a vertical bar centred in the height, scaled against the largest peak. clearWave
 * removes the data, so onMeasure keeps the width the parent asks for.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a sound's peaks as vertical bars over waveWidth pixels, with getWavePadding() free at both
 * ends so that either end of the wave can be scrolled to the crop box.
 */
public class WaveView extends View {

    private final float density = getResources().getDisplayMetrics().density;
    /**
     * 40 dp of empty space before and after the bars, in pixels.
     */
    private final int wavePadding = Math.round(40 * density);
    private final int lineWidth = Math.max(1, Math.round(2 * density));
    private final int lineSpace = Math.max(1, Math.round(2 * density));
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private short[] wave;
    private int waveWidth;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(lineWidth);
    }

    public void setWave(short[] data, int widthPx) {
        wave = data;
        waveWidth = Math.max(0, widthPx);
        requestLayout();
        invalidate();
    }

    public void clearWave() {
        wave = null;
        waveWidth = 0;
        requestLayout();
        invalidate();
    }

    public int getWavePadding() {
        return wavePadding;
    }

    public int getLineSpace() {
        return lineSpace;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int getWaveWidth() {
        return waveWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (waveWidth > 0) {
            // Only the width is overridden; e.g. waveWidth 600 px with 120 px padding (density 3)
            // measures 840 px wide, and the height keeps the superclass measure.
            setMeasuredDimension(waveWidth + 2 * wavePadding, getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (wave == null || wave.length == 0 || waveWidth <= 0) return;
        float centerY = getHeight() / 2f;
        // Bars are never closer together than one bar width plus one gap. With more samples than
        // fit, some samples are skipped; with fewer, the bars spread out to fill waveWidth.
        float step = Math.max(lineWidth + lineSpace, waveWidth * 1f / wave.length);
        // Starting at 1 keeps the divisor non-zero when every sample is silent.
        int maxPeak = 1;
        for (short value : wave) maxPeak = Math.max(maxPeak, Math.abs((int) value));
        for (float x = 0; x < waveWidth; x += step) {
            // Maps x to a sample by its share of waveWidth, capped at the last index.
            int index = Math.min(wave.length - 1, (int) (x / waveWidth * wave.length));
            // Half-height is the peak's share of the largest peak times centerY - 1, and at least
            // 1 px. For example, the largest peak in a 100 px tall view gives a half-height of 49.
            float half = Math.max(1f, Math.abs((int) wave[index]) * 1f / maxPeak * (centerY - 1));
            canvas.drawLine(wavePadding + x, centerY - half, wavePadding + x, centerY + half, paint);
        }
    }
}
