/*
 * RecyclerView that scales every fling by an adjustable speed factor and lets an optional listener
 * veto touch interception, so child views can keep a gesture.
 */
package com.prilaren.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class SmartRecyclerView extends RecyclerView {
    private InterceptListener interceptListener;
    private float speed = 1.0f;

    public SmartRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The view saves no instance state, so its scroll position is not restored after a
        // configuration change or process recreation.
        setSaveEnabled(false);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // Both axes are scaled and then truncated toward zero. For example, speed 0.5 turns 3001
        // into 1500, and speed 0 turns every fling into zero velocity.
        return super.fling((int) (velocityX * speed), (int) (velocityY * speed));
    }

    public void setInterceptListener(InterceptListener interceptListener) {
        this.interceptListener = interceptListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // When a listener is set and returns false, the event is never intercepted and stays with
        // the children. With no listener, or when it returns true, RecyclerView's own logic
        // decides.
        if (interceptListener != null) {
            boolean b = interceptListener.shouldIntercept();
            if (!b) {
                return false;
            }
        }

        return super.onInterceptTouchEvent(e);
    }

    public interface InterceptListener {
        boolean shouldIntercept();
    }
}
