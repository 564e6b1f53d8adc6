/*
 * Overlay layer that centres a white clock horizontally, raised a quarter of the height from the
 * bottom, and 200 ms later adds a small italic two-line quote just under it. The delay lets the
 * clock be laid out so its bottom edge can serve as the quote's top margin. refresh rewrites only
 * the clock, and only after the quote exists.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.util.FontUtils;

import java.io.File;

/**
 * 位置：正中间偏下
 * 时间：#ffffff，距底部控件高 0.25f
 * 时间字体的宽：videoWidth*0.05
 * <p>
 * 副标题：#ffffff
 * 位置时间下
 */
public class QuoteView12 extends EffectLayerView {

    private TextView timeText;
    private TextView subtitleText;

    public QuoteView12(Context context) {
        super(context);
    }

    public QuoteView12(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        try {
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
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.05f);
        timeText.setTextColor(Color.parseColor("#ffffff"));
        Typeface typeface = Typeface.DEFAULT;
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 0) {
            File file = new File(RemoteConfigManager.fontEffectsDir, viewEffect.fonts.get(0));
            typeface = FontUtils.loadTypeface(file.getPath());
        }
        timeText.setTypeface(typeface);

        LayoutParams tParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tParams.addRule(CENTER_IN_PARENT);
        tParams.addRule(END_OF);
        tParams.addRule(ALIGN_PARENT_BOTTOM);
        // The bottom margin sets how high the clock sits: a 1920 px height gives 480 px.
        tParams.bottomMargin = (int) (height * 0.25f);
        addView(timeText, tParams);

        Typeface finalTypeface = typeface;
        timeText.postDelayed(() -> addSecondLine(width, finalTypeface, viewEffect), 200);
    }

    private void addSecondLine(int width, Typeface typeFace, ViewEffect viewEffect) {
        subtitleText = new TextView(getContext());
        // 1% of width, so 10.8 px on a 1080 px target.
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.01f);
        subtitleText.setTextColor(Color.parseColor("#ffffff"));
        // The newline and two tabs put the attribution on its own indented second line.
        String text = "Whatever you do, do it well.\n\t\t- Walt Disney";
        subtitleText.setText(text);
        Typeface typeface = typeFace;
        // A second font name replaces the clock's typeface for the quote; with one or no names the
        // clock's typeface is reused.
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 1) {
            File file = new File(RemoteConfigManager.fontEffectsDir, viewEffect.fonts.get(1));
            typeface = FontUtils.loadTypeface(file.getPath());
        }
        subtitleText.setTypeface(typeface, Typeface.ITALIC);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_HORIZONTAL);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.addRule(END_OF);
        // The quote's top margin is the clock's bottom plus 5 px; with CENTER_HORIZONTAL both
        // lines share the same horizontal centre.
        layoutParams.topMargin = timeText.getBottom() + 5;
        addView(subtitleText, layoutParams);
    }

    @Override
    public void refresh() {
        if (shouldRefresh()) {
            // Requires the quote view as well, so the clock stays blank for the first 200 ms.
            if (timeText != null && subtitleText != null) {
                post(() -> updateText());
            }
        }
    }

    private void updateText() {

        String textTime = formatTime("HH:mm");
        timeText.setText(textTime);
    }
}
