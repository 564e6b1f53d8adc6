package com.prilaren.indie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch layer over the frame: one finger drags, two fingers pinch and turn. Reports the offset
 * accumulated since the view was created (px), the scale change of all pinches (0 = none) and
 * the rotation (degrees).
 */
public class TransformView extends View {

    private ChangeListener changeListener;

    private float offsetX, offsetY, scale, degree;
    private float lastX, lastY;
    private float lastSpan, lastAngle;
    private boolean multiTouch;

    public TransformView(Context context) {
        super(context);
    }

    public TransformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                multiTouch = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    multiTouch = true;
                    lastSpan = span(event);
                    lastAngle = angle(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch && event.getPointerCount() >= 2) {
                    float span = span(event);
                    float angle = angle(event);
                    if (lastSpan > 0 && getWidth() > 0) scale += (span - lastSpan) / getWidth();
                    degree += angle - lastAngle;
                    lastSpan = span;
                    lastAngle = angle;
                } else if (!multiTouch) {
                    offsetX += event.getX() - lastX;
                    offsetY += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                } else {
                    return true;
                }
                if (changeListener != null) changeListener.onChange(offsetX, offsetY, scale, degree);
                return true;
            default:
                return true;
        }
    }

    /** Distance between the first two pointers (px); OkStickerView pinches with it too. */
    static float span(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    /** Direction from the first pointer to the second (degrees). */
    static float angle(MotionEvent e) {
        return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
    }

    public interface ChangeListener {
        void onChange(float offsetX, float offsetY, float scale, float degree);
    }
}
