/*
 * Shows an example screenshot panel in the given parent. The constructor inflates and attaches it,
 * sets the image from the resource id, and makes the panel swallow taps. setOnCloseListener routes
 * the close button to a CloseListener. The panel never removes itself, so the caller hides or
 * detaches it through getRootView.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prilaren.feedback.R;

public class VxImageExampleView {

    private View rootView;

    private ImageView closeButton;
    private ImageView screenshotView;
    /**
     * Must be assigned before bindViews runs, because bindViews reads it to set the screenshot.
     */
    private int imageResId;

    public VxImageExampleView(Context context, ViewGroup parent, int imageResId) {
        this.rootView = LayoutInflater.from(context)
                .inflate(R.layout.view_vx_img_example, parent, false);
        parent.addView(this.rootView);

        this.imageResId = imageResId;

        bindViews();
    }

    private void bindViews() {
        closeButton = rootView.findViewById(R.id.btn_close);
        screenshotView = rootView.findViewById(R.id.iv_shot);
        screenshotView.setImageResource(imageResId);

        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public void setOnCloseListener(final CloseListener listener) {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    public View getRootView() {
        return rootView;
    }

    public interface CloseListener {
        void onClose();
    }
}
