/*
 * Draws a rounded translucent track across the whole view, with a rounded yellow bar over it whose
 * width is the progress share of the view width. setProgress clamps the value and redraws.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar, 0..100.
 */
public class ProgressView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int progress;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(Color.parseColor("#55FFFFFF"));
        barPaint.setColor(Color.parseColor("#FFD23C"));
    }

    public void setProgress(int progress) {
        // Out-of-range values clamp; e.g. 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the height gives fully rounded ends.
        float r = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, r, r, trackPaint);
        // Reuses rect and moves only its right edge; e.g. a 300 px wide view at progress 40 draws
        // the bar to 120 px.
        rect.right = getWidth() * progress / 100f;
        canvas.drawRoundRect(rect, r, r, barPaint);
    }
}
