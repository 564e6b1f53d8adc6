/*
 * Shows a loading overlay inside the given parent. setLoading toggles its visibility and starts or
 * stops a rotating icon, and isShowing reports whether the overlay is currently visible.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.prilaren.feedback.R;

public class LoadingView {

    private View rootView;
    private ImageView progressIcon;

    public LoadingView(Context context, ViewGroup parent) {
        this.rootView = LayoutInflater.from(context)
                .inflate(R.layout.adlib_view_loading, parent, false);
        parent.addView(this.rootView);

        progressIcon = rootView.findViewById(R.id.iv_process);
    }

    public void setLoading(boolean loading) {
        rootView.setVisibility(loading ? View.VISIBLE : View.GONE);
        // The empty listener makes the overlay consume taps while it is shown. It is reinstalled
        // on every call.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        if (loading) {
            // The animation starts only when none is attached, so repeated setLoading(true) calls
            // do not restart the spin.
            if (progressIcon.getAnimation() == null) {
                Animation anim = AnimationUtils.loadAnimation(progressIcon.getContext(), R.anim.anim_rotate);
                anim.setInterpolator(new LinearInterpolator());
                progressIcon.startAnimation(anim);
            }
        } else {
            // Clearing stops the rotation, so a hidden overlay no longer animates.
            progressIcon.clearAnimation();
        }
    }

    public boolean isShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }
}
