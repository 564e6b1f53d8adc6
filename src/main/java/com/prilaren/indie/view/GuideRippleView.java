/*
 * Draws a fixed filled circle at the view's centre, plus a second circle of the same colour that
 * grows and fades in a loop to make a ripple. Attaching to a window starts a step that reposts
 * itself every 100 ms, advances a phase by 0.1, and derives the inner radius and alpha from that
 * phase. Detaching sets a flag that keeps the next step from running or reposting. onLayout sizes
 * both circles from the smaller half-dimension of the view.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GuideRippleView extends View {

    private int outerColor;
    private int innerColor;
    private int outerRadius;
    private int innerRadius;
    private int maxRadius;
    private Paint paint;
    private int innerAlpha;
    private int ringRadiusBase;
    private float phase;
    private boolean stopped;

    public GuideRippleView(Context context) {
        this(context, null);
    }

    public GuideRippleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuideRippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        outerColor = Color.parseColor("#00a5e2");
        innerColor = Color.parseColor("#00a5e2");
        innerAlpha = 255;
        phase = 0;
        stopped = false;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
    }


    /**
     * With maxRadius 160, a phase of 0.5 gives innerRadius 80 and alpha 127; the phase wraps to 0
     * once it reaches 1, so one ripple takes about ten steps, roughly a second.
     */
    private void stepRipple() {
        if (stopped) {
            return;
        }

        phase += 0.1f;
        if (phase >= 1f) {
            phase = 0;
        }

        innerRadius = (int) (maxRadius * phase);
        innerAlpha = (int) (255 * (1 - phase));
        invalidate();
        postDelayed(this::nextRipple, 100);
    }

    private void nextRipple() {
        stepRipple();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // left and top are reused as half-width and half-height: a 400×600 view gives 200 and 300,
        // so outerRadius is 70, maxRadius is 160 and the inner circle starts at 16.
        left = (int) ((right - left) / 2.0f);
        top = (int) ((bottom - top) / 2.0f);
        outerRadius = (int) (Math.min(left, top) * 0.35f);
        maxRadius = (int) (Math.min(left, top) * 0.8f);

        innerRadius = ringRadiusBase = (int) (0.1f * maxRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = (int) (getWidth() / 2.0f);
        int cy = (int) (getHeight() / 2.0f);
        paint.setColor(outerColor);
        paint.setAlpha(255);
        canvas.drawCircle(cx, cy, outerRadius, paint);

        paint.setColor(innerColor);
        paint.setAlpha(innerAlpha);

        canvas.drawCircle(cx, cy, innerRadius, paint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        stopped = false;
        postDelayed(this::startRipple, 20);
    }

    private void startRipple()  {
        stepRipple();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopped = true;

        super.onDetachedFromWindow();
    }
}
