/*
 * Draws the shutter in onDraw from a few state fields. shootMode chooses between a ring around a
 * filled disc and the record layout. In the record layout, the progress arc, the clip marks and
 * the red circle or rounded square come from progress, segments and recording. Every setter stores
 * its value and calls invalidate, so the next draw shows it. Progress and segment positions both
 * use a 0..1000 scale for one full turn.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The round shutter button. As a photo shutter it is a ring around a disc; as a record shutter it
 * is a ring with a red button (a square while recording), the recorded share of the maximum length
 * as an arc over the ring, and a mark at the end of each kept clip.
 */
public class ShutterView extends View {
    /**
     * Progress units per full circle; each unit is 0.36 degrees.
     */
    private static final int MAX_PROGRESS = 1000;
    private static final int RECORD_COLOR = Color.parseColor("#FF3B30");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Progress values at which clips ended, kept in the order added; removeLastSegment drops the
     * most recent one.
     */
    private final List<Integer> segments = new ArrayList<>();

    private int ringColor = Color.parseColor("#60ffffff");
    private int innerColor = Color.WHITE;
    private int progressColor = Color.WHITE;

    private boolean shootMode;
    private boolean recording;
    private int progress;

    public ShutterView(Context context) {
        this(context, null);
    }

    public ShutterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShutterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Ring, inner disc and progress colours, e.g. "#60ffffff".
     */
    public void setColors(String ring, String inner, String progress) {
        ringColor = Color.parseColor(ring);
        innerColor = Color.parseColor(inner);
        progressColor = Color.parseColor(progress);
        invalidate();
    }

    public int getTotalProgress() {
        return MAX_PROGRESS;
    }

    public int getMaxProgress() {
        return MAX_PROGRESS;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // Clamped to 0..1000; e.g. 1200 is stored as 1000, a full circle.
        this.progress = Math.max(0, Math.min(MAX_PROGRESS, progress));
        invalidate();
    }

    /**
     * Stores the progress at which a clip ended; onDraw puts a mark at that point of the ring.
     */
    public void addSegment(int progress) {
        segments.add(progress);
        invalidate();
    }

    public void removeLastSegment() {
        if (!segments.isEmpty()) {
            segments.remove(segments.size() - 1);
        }
        invalidate();
    }

    public void clearSegments() {
        segments.clear();
        invalidate();
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
        invalidate();
    }

    /**
     * Back to the idle button; progress and clip marks stay.
     */
    public void resetState() {
        recording = false;
        invalidate();
    }

    public void showAsRecord() {
        shootMode = false;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void showAsShoot() {
        shootMode = true;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hideShutter() {
        setVisibility(GONE);
    }

    /**
     * Shrinks the button while an effect or filter list is open below it.
     */
    public void onPanelShown() {
        // Animates only the view's scale properties to 80% over 200 ms, so the layout size and the
        // neighbouring views do not change.
        animate().scaleX(0.8f).scaleY(0.8f).setDuration(200).start();
    }

    public void onPanelHidden() {
        animate().scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius fits the smaller side, and the stroke is 12% of it. The ring is centred at
        // radius minus half the stroke, so its outer edge touches the view bounds. For example, a
        // 100 px view gives radius 50, stroke 6 and ring radius 47.
        float radius = Math.min(cx, cy);
        float stroke = radius * 0.12f;
        float ringRadius = radius - stroke / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(ringColor);
        canvas.drawCircle(cx, cy, ringRadius, paint);

        paint.setStyle(Paint.Style.FILL);
        if (shootMode) {
            paint.setColor(innerColor);
            canvas.drawCircle(cx, cy, radius * 0.72f, paint);
            // Photo mode stops here, so it draws no progress arc, clip marks or record button.
            return;
        }

        rect.set(cx - ringRadius, cy - ringRadius, cx + ringRadius, cy + ringRadius);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(progressColor);
        // The arc starts at -90 degrees (12 o'clock) and sweeps clockwise; e.g. progress 250
        // sweeps 90 degrees, to 3 o'clock.
        canvas.drawArc(rect, -90, 360f * progress / MAX_PROGRESS, false, paint);
        paint.setColor(Color.BLACK);
        for (int segment : segments) {
            // Each mark is a 2-degree black arc on the same stroke. It starts 1 degree before the
            // clip end, so it is centred on that point.
            canvas.drawArc(rect, -90 + 360f * segment / MAX_PROGRESS - 1, 2, false, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(RECORD_COLOR);
        // While recording, the button is a rounded square whose side is 64% of the radius;
        // otherwise it is a circle with 62% of the radius. rect is reset here because it still
        // holds the arc bounds.
        if (recording) {
            float half = radius * 0.32f;
            rect.set(cx - half, cy - half, cx + half, cy + half);
            canvas.drawRoundRect(rect, half * 0.3f, half * 0.3f, paint);
        } else {
            canvas.drawCircle(cx, cy, radius * 0.62f, paint);
        }
    }
}
