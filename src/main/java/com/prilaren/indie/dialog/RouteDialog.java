/*
 * Lets the user open one GalleryMedia as a photo or as a video. onStart loads the media's source
 * into both thumbnails and starts a blinking mask over the video option, and dismiss stops it.
 * Photo and video taps report onSelect with isVideo false or true, while the close view, the
 * cancel view and cancellation report onClose, each after dismissing. setMedia must be called
 * before the dialog starts, or nothing loads and taps pass null media.
 */
package com.prilaren.indie.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.bumptech.glide.Glide;
import com.prilaren.album.bean.GalleryMedia;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ryzenrise.indie.cn.R;

public class RouteDialog extends BaseDialog {

    private View closeView;
    private RoundedImageView photoView;
    private RoundedImageView videoView;
    private View videoMask;

    /**
     * Public, so it can be set directly as well as through setListener.
     */
    public RouteListener listener;
    private ValueAnimator animator;
    private GalleryMedia media;

    public RouteDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_route);
        setTransparentBackground();
        bindViews();
    }

    private void setTransparentBackground() {
        // Colour 0 is fully transparent, so only the layout's own drawables are visible around the
        // panel.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
    }

    private void bindViews() {
        closeView = findViewById(R.id.view_close);
        photoView = findViewById(R.id.iv_menu_photo);
        videoView = findViewById(R.id.iv_menu_video);
        videoMask = findViewById(R.id.view_video_muen_mask);

        bindDismissListeners();
        bindClickListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start, so showing again reloads both images and restarts the mask
        // animation.
        loadMedia();
    }

    public RouteDialog setMedia(GalleryMedia media) {
        this.media = media;
        return this;
    }

    private void loadMedia() {
        if (media == null) return;
        Glide.with(getContext()).load(media.getSource()).into(photoView);
        Glide.with(getContext()).load(media.getSource()).into(videoView);
        startMaskAnimation();
    }

    private void startMaskAnimation() {
        if (animator != null) {
            // Cancels any earlier animator so two listeners never toggle the mask at once.
            animator.cancel();
        }
        // The animated value is never read; the animator serves only as a per-frame tick that
        // repeats until stopMaskAnimation.
        animator = ValueAnimator.ofInt(0, Integer.MAX_VALUE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // Toggles the video mask background every 30 frames
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            int count = 0;
            int state = 0;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The first update toggles at once; after that count runs from 30 down to 1
                // skipping updates, so each further toggle comes on the 31st update.
                if (count-- > 0) return;
                count = 30;
                if (state == 0) {
                    state = 1;
                    videoMask.setBackgroundResource(R.drawable.color_round_2);
                } else {
                    state = 0;
                    videoMask.setBackgroundResource(R.drawable.color_round_1);
                }
            }
        });

        animator.start();
    }

    private void bindClickListeners() {
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first, which also stops the animator, then reports the choice with the
                // same media that was loaded.
                dismiss();
                if (listener != null) {
                    listener.onSelect(media, false);
                }
            }
        });
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onSelect(media, true);
                }
            }
        });
    }

    private void bindDismissListeners() {
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        findViewById(R.id.view_cancel).setOnClickListener(this::onCancelClick);


        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dialog.cancel() already calls the overridden dismiss, so the animator is stopped
                // by now and this second call finds it null.
                dismiss();
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    private void onCancelClick(View view) {
        dismiss();
        if (listener != null)
            listener.onClose();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        stopMaskAnimation();
    }

    private void stopMaskAnimation() {
        if (animator != null) {
            animator.cancel();
            // Nulled so a later dismiss skips the cancel and a later start begins from no running
            // instance.
            animator = null;
        }
    }

    public RouteDialog setListener(RouteListener listener) {
        this.listener = listener;
        return this;
    }

    public interface RouteListener {
        void onClose();
        void onSelect(GalleryMedia media, boolean isVideo);
    }
}
