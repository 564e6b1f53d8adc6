/*
 * A card with 6dp rounded corners and no shadow, holding one center-cropped image view that fills
 * it. setImgPath loads the given path into that image with Glide.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.prilaren.utils.DimenUtils;

public class RefundImgCardView extends CardView {

    private ImageView imageView;
    private Context context;

    public RefundImgCardView(Context context) {
        this(context, null);
    }

    public RefundImgCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RefundImgCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {
        setRadius(DimenUtils.dpToPx(6));
        setCardElevation(0);

        imageView = new ImageView(context);
        ViewGroup.LayoutParams childLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(childLayoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView);
    }

    public void setImgPath(String imgPath) {
        // Glide.with(imageView) ties the request to the lifecycle of the view's host. Each call
        // replaces any earlier request on the same image view.
        Glide.with(imageView)
                .load(imgPath)
                .into(imageView);
    }
}
