/*
 * Watches each global layout pass of the decor view and compares the root view's height with the
 * bottom of the visible display frame, taking the gap as the keyboard's height. The listener hears
 * only changes of state, so repeated layouts with the keyboard open give one onKeyboardShow.
 */
package com.prilaren.feedback.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reports the soft keyboard opening and closing, seen as the decor view's visible frame shrinking
 * by more than a quarter of its height.
 */
public class KeyboardVisibilityObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    private final View decorView;
    private final KeyboardVisibilityListener listener;
    private boolean shown;

    public KeyboardVisibilityObserver(View decorView, KeyboardVisibilityListener listener) {
        this.decorView = decorView;
        this.listener = listener;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect frame = new Rect();
        decorView.getWindowVisibleDisplayFrame(frame);
        int height = decorView.getRootView().getHeight();
        int keyboardHeight = height - frame.bottom;
        // Root height 2000 and frame bottom 1200 give 800 > 500, so the keyboard counts as shown;
        // a zero height before layout never counts as shown.
        boolean nowShown = height > 0 && keyboardHeight > height / 4;
        if (nowShown != shown) {
            shown = nowShown;
            if (shown) {
                listener.onKeyboardShow(keyboardHeight);
            } else {
                listener.onKeyboardHide();
            }
        }
    }

    public interface KeyboardVisibilityListener {
        void onKeyboardShow(int height);

        void onKeyboardHide();
    }
}
