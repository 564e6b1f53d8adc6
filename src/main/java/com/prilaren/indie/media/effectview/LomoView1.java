/*
 * Overlay layer that adds one date label, rotated 90 degrees, near the bottom-left corner over the
 * decor from the base class. The label stays empty until refresh passes the throttle and posts a
 * rewrite onto the view's message queue.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.util.FontUtils;
import com.prilaren.indie.util.ScreenUtils;

import java.io.File;

/**
 * 位置：底部居左
 * 字体颜色：#ffa360
 * 字体大小：12
 */
public class LomoView1 extends EffectLayerView {

    private TextView timeText;

    public LomoView1(Context context) {
        super(context);
    }

    public LomoView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void applyEffect(ViewEffect viewEffect, int width, int height) {
        super.applyEffect(viewEffect, width, height);
        if (viewEffect == null) return;

        timeText = new TextView(getContext());
        LayoutParams tParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tParams.addRule(ALIGN_PARENT_LEFT);
        tParams.addRule(ALIGN_PARENT_BOTTOM);
        tParams.addRule(END_OF);
        tParams.leftMargin = ScreenUtils.dp2px(18.0f);
        tParams.bottomMargin = ScreenUtils.dp2px(100.0f);
        timeText.setLayoutParams(tParams);
        addView(timeText, tParams);

        // Rotation turns the view about its centre after layout, so the margins place the
        // unrotated box and the drawn text is turned around that point; size 12 here is in scaled
        // pixels.
        timeText.setRotation(90);
        timeText.setTextSize(12);
        // Only the first font name is used, resolved inside the font effects directory; without
        // fonts the default typeface stays.
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 0) {
            File file = new File(RemoteConfigManager.fontEffectsDir, viewEffect.fonts.get(0));
            Typeface typeface = FontUtils.loadTypeface(file.getPath());
            timeText.setTypeface(typeface);
        }
        timeText.setTextColor(Color.parseColor("#ffa360"));
    }

    @Override
    public void refresh() {
        if (shouldRefresh()) {
            if (timeText != null) {
                // Skipped when applyEffect has not created the label yet, for instance when it
                // received a null effect.
                post(() -> updateText());
            }
        }
    }

    private void updateText() {
        // The pattern gives a four-digit year, the month and the day, separated by dots.
        timeText.setText(formatTime("yyyy.MM.dd"));
    }
}
