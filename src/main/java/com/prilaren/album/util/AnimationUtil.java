/*
 * Slides a view inside a LinearLayout by animating its top margin from one value to another. The
 * two short overloads use a 200 ms duration. All of them route to the five-argument form, which
 * sets the start margin at once, makes the view visible, then lets a ValueAnimator write each
 * intermediate margin back through the layout params and calls the optional listener when it ends.
 */
package com.prilaren.album.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.widget.LinearLayout;

public class AnimationUtil {
    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    public static void animateTopMargin(View v, int startMargin, int endMargin) {
        animateTopMargin(v, startMargin, endMargin, 200, null);
    }

    public static void animateTopMargin(View v, int startMargin, int endMargin, OnAnimationEndListener listener) {
        animateTopMargin(v, startMargin, endMargin, 200, listener);
    }

    public static void animateTopMargin(View v, int startMargin, int endMargin, long duration, OnAnimationEndListener listener) {
        if (v == null) return;

        v.clearAnimation();

        // The cast requires the parent to be a LinearLayout; other layout params throw
        // ClassCastException.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        // Placing the view at the start margin before making it visible keeps it from showing for
        // a frame at its old position.
        lp.topMargin = startMargin;
        v.setLayoutParams(lp);
        v.setVisibility(View.VISIBLE);

        // With no target object this is a plain int animator; for example, 0 to -300 over 200 ms
        // passes through the values in between, and each one is applied in updateTopMargin.
        ValueAnimator animator = ObjectAnimator.ofInt(startMargin, endMargin);
        animator.addUpdateListener(animation -> updateTopMargin(v, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.clearAnimation();
                if (listener != null) {
                    listener.onAnimationEnd();
                }
            }
        });
        animator.setDuration(duration);
        animator.start();
    }

    private static void updateTopMargin(View v, ValueAnimator animation) {
        int topMargin = (int) animation.getAnimatedValue();
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        lp.topMargin = topMargin;
        v.setLayoutParams(lp);
    }
}
