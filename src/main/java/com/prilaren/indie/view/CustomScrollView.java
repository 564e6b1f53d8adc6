/*
 * Detects the end of a drag or fling by polling. On finger up or cancel it schedules a check that
 * compares the scroll position every 50 ms and calls onScrollEnd once the position stops changing.
 * A new touch cancels any pending check and calls onDragStart. Every scroll change is passed
 * straight to the listener.
 */
package com.prilaren.indie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports the start of a drag and the end of a drag or fling.
 */
public class CustomScrollView extends HorizontalScrollView {

    private static final long CHECK_INTERVAL_MS = 50;

    private ScrollChangedListener listener;
    private int lastScrollX;

    private final Runnable scrollEndCheck = new Runnable() {
        @Override
        public void run() {
            // An unchanged position across one interval means scrolling has stopped; otherwise the
            // new position is recorded and the check runs again.
            if (getScrollX() == lastScrollX) {
                if (listener != null) listener.onScrollEnd();
            } else {
                lastScrollX = getScrollX();
                postDelayed(this, CHECK_INTERVAL_MS);
            }
        }
    };

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollChangedListener(ScrollChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cancels a pending end check, so touching during a fling does not report an end
                // in the middle of the new gesture.
                removeCallbacks(scrollEndCheck);
                if (listener != null) listener.onDragStart();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // -1 matches no non-negative scroll position, so the first check only records the
                // position; the end is reported no sooner than 100 ms after lift.
                lastScrollX = -1;
                postDelayed(scrollEndCheck, CHECK_INTERVAL_MS);
                break;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null) listener.onScrollChanged(l, t, oldl, oldt);
    }

    public interface ScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onDragStart();

        void onScrollEnd();
    }
}
