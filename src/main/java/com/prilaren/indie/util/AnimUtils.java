/*
 * Animates a view's layout height between two pixel values by rewriting its LayoutParams on every
 * animator frame. Expand shows the view first. Collapse hides it at the end unless the caller
 * supplies its own listener, which replaces that default.
 */
package com.prilaren.indie.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public class AnimUtils {

    /**
     * Runs with the animator's default duration and the default end listener.
     */
    public static void expand(final View v, int startValue, int endValue) {
        expandWithDuration(v, startValue, endValue, 0, null);
    }

    public static void expandWithDuration(final View v, int startValue, int endValue, long duration, AnimatorListenerAdapter listener) {
        if (v == null) {
            return;
        }
        // The view is made visible before the first frame, so the growth from startValue is seen.
        v.setVisibility(View.VISIBLE);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, endValue);
        // A duration of zero or less leaves the animator's default in place.
        if (duration > 0) {
            valueAnimator.setDuration(duration);
        }
        valueAnimator.addUpdateListener(animation -> {
                    final int height = (int) animation.getAnimatedValue();

                    // Each frame writes the height back through setLayoutParams, which requests a
                    // new layout. The view must already have layout params, or this frame throws.
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    layoutParams.height = height;
                    v.setLayoutParams(layoutParams);
                }
        );
        // A supplied listener replaces this default instead of running beside it.
        if (listener == null) {
            listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v.clearAnimation();
                }
            };
        }
        valueAnimator.addListener(listener);
        valueAnimator.start();
    }

    public static void collapse(final View v, int startValue, int endValue) {
        collapseWithListener(v, startValue, endValue, null);
    }

    /**
     * Visibility is not touched at the start. The view goes GONE only through the default
     * listener, so a caller passing its own listener must hide the view itself.
     */
    public static void collapseWithListener(final View v, int startValue, int endValue, AnimatorListenerAdapter listener) {
        if (v == null) {
            return;
        }

        ValueAnimator valueAnimator = ValueAnimator.ofInt(startValue, endValue);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int height = (int) animation.getAnimatedValue();

                        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                        layoutParams.height = height;
                        v.setLayoutParams(layoutParams);
                    }
                }
        );
        if (listener == null) {
            listener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v.setVisibility(View.GONE);
                    v.clearAnimation();
                }
            };
        }
        valueAnimator.addListener(listener);
        valueAnimator.start();
    }

}
