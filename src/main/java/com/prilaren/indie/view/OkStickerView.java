/*
 * Wraps one content view in a frame that handles every touch itself. One finger moves the frame by
 * raw-screen deltas. A second finger switches to pinch mode, which scales and rotates the whole
 * frame. While showBorderAndIcon is set, a touch that starts near a top corner calls onDelete or
 * onEdit instead. The border and icons are drawn after the children in dispatchDraw, so they stay
 * over the content. The listener can veto each move through canMove.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Sticker frame around one content view: drag with one finger, pinch to scale and turn, delete
 * icon at the top left and edit icon at the top right while the border shows.
 */
public class OkStickerView extends FrameLayout {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint deletePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint editPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Icon radius in pixels (12 dp). It is also the inset of the border rectangle, so the two top
     * icons are centred on its corners.
     */
    private final float iconRadius;

    private View contentView;
    private OperationListener operationListener;
    private boolean showBorderAndIcon;
    private boolean selected;

    /**
     * Raw coordinates are used for dragging because event.getX/getY are relative to this view,
     * which itself moves, scales and rotates during the gesture.
     */
    private float lastRawX, lastRawY, lastSpan, lastAngle;
    private boolean multiTouch;

    public OkStickerView(Context context) {
        super(context);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        iconRadius = 12 * density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(density);
        borderPaint.setColor(Color.WHITE);
        deletePaint.setColor(Color.parseColor("#E53935"));
        editPaint.setColor(Color.parseColor("#1E88E5"));
        markPaint.setColor(Color.WHITE);
        markPaint.setStrokeWidth(2 * density);
    }

    public void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    public void setShowBorderAndIcon(boolean show) {
        showBorderAndIcon = show;
        invalidate();
    }

    public void setSelect(boolean select) {
        selected = select;
        invalidate();
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setContentView(View view) {
        if (contentView != null) removeView(contentView);
        contentView = view;
        if (view != null) {
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }

    public void refreshContent() {
        if (contentView != null) contentView.requestLayout();
        requestLayout();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!showBorderAndIcon) return;
        float r = iconRadius;
        // The border is inset by r on every side, so its top corners pass through the two icon
        // centres.
        canvas.drawRect(r, r, getWidth() - r, getHeight() - r, borderPaint);
        // delete: a cross on red
        canvas.drawCircle(r, r, r, deletePaint);
        // d is the half-length of each mark stroke; e.g. r = 36 px (12 dp at density 3) gives d =
        // 14.4 px.
        float d = r / 2.5f;
        canvas.drawLine(r - d, r - d, r + d, r + d, markPaint);
        canvas.drawLine(r - d, r + d, r + d, r - d, markPaint);
        // edit: a slanted stroke on blue
        float cx = getWidth() - r;
        canvas.drawCircle(cx, r, r, editPaint);
        canvas.drawLine(cx - d, r + d, cx + d, r - d, markPaint);
    }

    private boolean inIcon(MotionEvent e, float cx, float cy) {
        // The hit area is 1.5 times the drawn radius, e.g. 54 px around an icon drawn at 36 px.
        return Math.hypot(e.getX() - cx, e.getY() - cy) <= iconRadius * 1.5f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event sends all touches, including those over the content child, to
        // this view's onTouchEvent, so the child gets none.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (showBorderAndIcon && operationListener != null) {
                    if (inIcon(event, iconRadius, iconRadius)) {
                        operationListener.onDelete(this);
                        // Returning false on DOWN declines the gesture, so the rest of this touch
                        // is not delivered here.
                        return false;
                    }
                    if (inIcon(event, getWidth() - iconRadius, iconRadius)) {
                        operationListener.onEdit(this);
                        return false;
                    }
                }
                lastRawX = event.getRawX();
                lastRawY = event.getRawY();
                multiTouch = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the second pointer sets the pinch baseline; a third finger going down
                // leaves it unchanged.
                if (event.getPointerCount() == 2) {
                    multiTouch = true;
                    lastSpan = TransformView.span(event);
                    lastAngle = TransformView.angle(event);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (multiTouch && event.getPointerCount() >= 2) {
                    float span = TransformView.span(event);
                    float angle = TransformView.angle(event);
                    // Scale is multiplied by the ratio of the new finger distance to the previous
                    // one. For example, scale 1.0 with the span going from 200 to 220 px gives
                    // 1.1. The lastSpan > 0 check avoids dividing by zero when both fingers start
                    // at one point.
                    if (lastSpan > 0) {
                        float s = getScaleX() * span / lastSpan;
                        setScaleX(s);
                        setScaleY(s);
                    }
                    // Rotation adds how far the line between the fingers turned since the last
                    // move.
                    setRotation(getRotation() + angle - lastAngle);
                    lastSpan = span;
                    lastAngle = angle;
                } else if (!multiTouch) {
                    float x = getX() + event.getRawX() - lastRawX;
                    float y = getY() + event.getRawY() - lastRawY;
                    lastRawX = event.getRawX();
                    lastRawY = event.getRawY();
                    // x and y are the proposed new position; with no listener, every move is
                    // applied.
                    if (operationListener == null || operationListener.canMove(this, x, y)) {
                        setPosition(x, y);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    public interface OperationListener {
        void onDelete(OkStickerView view);

        void onEdit(OkStickerView view);

        boolean canMove(OkStickerView view, float x, float y);
    }
}
