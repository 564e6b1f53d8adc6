package com.prilaren.indie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The album's SmartRecyclerView (fling speed, intercept listener) with scrolls that bring an item
 * to the middle of a horizontal or vertical list.
 */
public class SmartRecyclerView extends com.prilaren.album.view.SmartRecyclerView {

    public SmartRecyclerView(@NonNull Context context) {
        super(context);
    }

    public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Centres the item at once when it is laid out; otherwise jumps to it first.
     */
    public void scrollToCenter(int position) {
        View child = getLayoutManager() != null ? getLayoutManager().findViewByPosition(position) : null;
        if (child == null) {
            scrollToPosition(position);
            return;
        }
        if (isVertical()) {
            scrollBy(0, (child.getTop() + child.getBottom()) / 2 - getHeight() / 2);
        } else {
            scrollBy((child.getLeft() + child.getRight()) / 2 - getWidth() / 2, 0);
        }
    }

    /**
     * Scrolls smoothly until the item is in the middle.
     */
    public void smoothScrollToCenter(int position) {
        if (getLayoutManager() instanceof SmoothLinearLayoutManager) {
            ((SmoothLinearLayoutManager) getLayoutManager()).smoothScrollToCenter(getContext(), position);
        } else {
            smoothScrollToPosition(position);
        }
    }

    /**
     * Jumps so the item is the first one shown.
     */
    public void scrollToStart(int position) {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }

    /**
     * Scrolls smoothly just far enough to show the item.
     */
    public void scrollToPositionSmooth(int position) {
        smoothScrollToPosition(position);
    }

    private boolean isVertical() {
        return getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) getLayoutManager()).getOrientation() == VERTICAL;
    }
}
