/*
 * Shows a non-cancelable guide overlay whose ripple and gallery thumbnail are centred on an anchor
 * point given by setPosition. Callers must call setPosition and setImagePath before the dialog is
 * first shown, since onCreate reads the image path and the posted layout callbacks read the
 * anchor. Both views are placed in callbacks posted to run after layout, when their sizes are
 * known, and the user can close the dialog only with the done button.
 */
package com.prilaren.indie.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.prilaren.indie.util.ScreenUtils;
import com.prilaren.indie.view.GuideRippleView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.ryzenrise.indie.cn.R;

import java.io.File;

public class GuideDialog extends BaseDialog {


    /**
     * Anchor in the parent layout's pixel coordinates; the ripple and the image are both centred
     * on it.
     */
    private int anchorX, anchorY, mode;


    private String imagePath;

    public GuideDialog(Context context) {
        super(context);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_guide);
        setCancelable(false);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.tv_done).setOnClickListener(this::onDoneClick);
        GuideRippleView rippleView = findViewById(R.id.view_guid_ripple);
        // Posted because getWidth and getHeight are still zero until the first layout pass.
        rippleView.post(() -> positionRipple(rippleView));

        RoundedImageView imageView = findViewById(R.id.iv_guid_gallery);
        imageView.setCornerRadius(ScreenUtils.dp2px(4.0f));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        // Only an existing file gets the 22dp bordered thumbnail; otherwise the layout's own size
        // and drawable stay.
        if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
            imageView.setBorderWidth((float) ScreenUtils.dp2px(2.0f));
            imageView.setBorderColor(Color.WHITE);
            layoutParams.width = ScreenUtils.dp2px(22.0f);
            layoutParams.height = ScreenUtils.dp2px(22.0f);
            imageView.setLayoutParams(layoutParams);
            try {
                Glide.with(getContext()).load(imagePath).into(imageView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
        imageView.post(() -> positionImage(imageView, layoutParams));

    }

    private void onDoneClick(View view) {
        dismiss();
    }

    private void positionRipple(GuideRippleView rippleView) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rippleView.getLayoutParams();

        // Subtracts half the size to centre the view: anchorX 300 with a 100px wide view gives
        // leftMargin 250.
        layoutParams.leftMargin = (int) (anchorX - rippleView.getWidth() / 2f);
        layoutParams.topMargin = (int) (anchorY - rippleView.getHeight() / 2f);

        rippleView.setLayoutParams(layoutParams);

        rippleView.setVisibility(View.VISIBLE);
    }

    private void positionImage(RoundedImageView imageView, RelativeLayout.LayoutParams layoutParams) {
        if (imageView == null)
            return;
        layoutParams.leftMargin = (int) (anchorX - imageView.getWidth() / 2f);
        layoutParams.topMargin = (int) (anchorY - imageView.getHeight() / 2f);

        imageView.setLayoutParams(layoutParams);

        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns this so the setters can be chained before show.
     */
    public GuideDialog setPosition(int mode, int x, int y) {
        this.mode = mode;
        this.anchorX = x;
        this.anchorY = y;
        return this;
    }

    public GuideDialog setImagePath(String imagePath) {
        this.imagePath = imagePath;
        return this;
    }

    @Override
    public void onDetachedFromWindow() {
        dismiss();
        super.onDetachedFromWindow();
    }
}
