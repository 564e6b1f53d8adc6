/*
 * Base layout for overlay layers. applyEffect records the target size and stacks up to four decor
 * bitmaps from a ViewEffect as stretched image views; subclasses then add their own text views on
 * top and override refresh to rewrite that text. shouldRefresh throttles those rewrites to one per
 * half second, and formatTime renders the current moment for them. The top and bottom decor views
 * are kept in fields so subclasses can read their size after layout.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prilaren.indie.bean.ViewEffect;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EffectLayerView extends RelativeLayout {

    protected ImageView topDecorView;
    protected ImageView bottomDecorView;

    private long lastRefreshTime;

    public EffectLayerView(Context context) {
        super(context);
    }

    public EffectLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EffectLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RelativeLayout.LayoutParams getMatchParentParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Any IllegalStateException raised while measuring is printed and swallowed instead of
     * propagating out of the layout pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private int viewWidth;
    private int viewHeight;

    /**
     * Each call appends new image views. Children are drawn in the order added, so full-screen
     * decor covers the edge decors, and anything a subclass adds afterwards draws over all of
     * them. Width and height are stored before the null check, so getViewWidth and getViewHeight
     * reflect the last call even when there is no effect.
     */
    public void applyEffect(ViewEffect viewEffect, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        if (viewEffect == null) return;
        // decor top
        Bitmap topDecor = viewEffect.getTopDecor(width, height);
        if (topDecor != null) {
            topDecorView = new ImageView(getContext());
            topDecorView.setImageBitmap(topDecor);
            topDecorView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Top and bottom strips span the given width and take their height from the bitmap;
            // FIT_XY stretches the image to whatever box results.
            LayoutParams layoutParams = new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(ALIGN_PARENT_LEFT);
            layoutParams.addRule(ALIGN_PARENT_TOP);
            topDecorView.setLayoutParams(layoutParams);
            addView(topDecorView, layoutParams);
        }
        // decor bottom
        Bitmap bottomDecor = viewEffect.getBottomDecor(width, height);
        if (bottomDecor != null) {
            bottomDecorView = new ImageView(getContext());
            bottomDecorView.setScaleType(ImageView.ScaleType.FIT_XY);
            bottomDecorView.setImageBitmap(bottomDecor);
            LayoutParams layoutParams = new LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(ALIGN_PARENT_LEFT);
            layoutParams.addRule(ALIGN_PARENT_BOTTOM);
            bottomDecorView.setLayoutParams(layoutParams);
            addView(bottomDecorView, layoutParams);
        }
        // decor left
        Bitmap leftDecor = viewEffect.getLeftDecor(width, height);
        if (leftDecor != null) {
            ImageView leftDecorView = new ImageView(getContext());
            leftDecorView.setScaleType(ImageView.ScaleType.FIT_XY);
            leftDecorView.setImageBitmap(leftDecor);
            // The left strip instead fixes its height to the given height and lets its width
            // follow the bitmap.
            LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
            layoutParams.addRule(ALIGN_PARENT_LEFT);
            layoutParams.addRule(ALIGN_PARENT_TOP);
            leftDecorView.setLayoutParams(layoutParams);
            addView(leftDecorView, layoutParams);
        }
        // decor full screen
        Bitmap fullScreenDecor = viewEffect.getFullScreenDecor(width, height);
        if (fullScreenDecor != null) {
            ImageView fullScreenView = new ImageView(getContext());
            fullScreenView.setScaleType(ImageView.ScaleType.FIT_XY);
            fullScreenView.setImageBitmap(fullScreenDecor);
            LayoutParams layoutParams = new LayoutParams(width, height);
            layoutParams.addRule(ALIGN_PARENT_LEFT);
            layoutParams.addRule(ALIGN_PARENT_TOP);
            fullScreenView.setLayoutParams(layoutParams);
            addView(fullScreenView, layoutParams);
        }
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    /**
     * Returns true at most once per 500 ms and moves the timestamp only when it does; the gap must
     * exceed 500, so a call exactly 500 ms later is refused. Example: after a true at 1000 ms, a
     * call at 1300 gives false and one at 1501 gives true. The first call passes because the
     * timestamp starts at 0.
     */
    protected boolean shouldRefresh() {
        long current = System.currentTimeMillis();
        if (current - lastRefreshTime > 500) {
            lastRefreshTime = current;
            return true;
        }
        return false;
    }

    /**
     * 更新text view
     */
    public void refresh() {}


    /**
     * Formats the current moment with the default locale, building a new formatter on each call.
     */
    protected String formatTime(String formatString) {
        SimpleDateFormat format = new SimpleDateFormat(formatString);
        return format.format(new Date());
    }
}
