/*
 * Overlay layer that puts a clock near the top-left and, 200 ms later, a bold two-line fixed quote
 * directly below it. The quote's top margin is read from the clock's laid-out bottom, which is why
 * it is added after a delay. The quote can use a second font from the effect, falling back to the
 * clock's typeface. refresh rewrites only the clock, and only once the quote view exists.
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
 * 位置：左上
 * 字体颜色 #000000
 * 字体宽：0.05*videoWidth
 * <p>
 * 副标题：字体颜色 #000000
 * 字体宽：0.015*videoWidth
 */
public class QuoteView11 extends EffectLayerView {

    private TextView timeText;
    private TextView subtitleText;

    public QuoteView11(Context context) {
        super(context);
    }

    public QuoteView11(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the base class, the size is set outside the try, so only the superclass measuring is
     * guarded.
     */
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
        timeText.setTextColor(Color.parseColor("#000000"));
        Typeface typeface = Typeface.DEFAULT;
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 0) {
            File file = new File(RemoteConfigManager.fontEffectsDir, viewEffect.fonts.get(0));
            typeface = FontUtils.loadTypeface(file.getPath());
        }
        timeText.setTypeface(typeface);

        LayoutParams tParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tParams.addRule(ALIGN_PARENT_TOP);
        tParams.addRule(ALIGN_PARENT_LEFT);
        tParams.addRule(END_OF);
        // For a 1080x1920 target the clock sits 81 px from the left and 134 px from the top.
        tParams.leftMargin = (int) (width * 0.075f);
        tParams.topMargin = (int) (height * 0.07f);
        addView(timeText, tParams);

        Typeface finalTypeface = typeface;
        // The lambda captures width and the effect, so the font list is read again when the second
        // line is built.
        timeText.postDelayed(() -> addSecondLine(width, finalTypeface, viewEffect), 200);
    }

    private void addSecondLine(int width, Typeface typeface, ViewEffect viewEffect) {
        subtitleText = new TextView(getContext());
        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.015f);
        subtitleText.setTextColor(Color.parseColor("#000000"));
        String text = "Every moment\nis a fresh beginning.";
        subtitleText.setText(text);

        // Second font if the list has two or more names; otherwise the clock's typeface is reused,
        // which is Typeface.DEFAULT when no fonts were listed.
        if (viewEffect.fonts != null && viewEffect.fonts.size()>1) {
            File file = new File(RemoteConfigManager.fontEffectsDir, viewEffect.fonts.get(1));
            typeface = FontUtils.loadTypeface(file.getPath());
        }

        subtitleText.setTypeface(typeface, Typeface.BOLD);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.addRule(ALIGN_PARENT_LEFT);
        layoutParams.addRule(END_OF);
        // Left margin is 7% of width, slightly left of the clock's 7.5%; both views align to the
        // parent top, so a top margin equal to the clock's bottom stacks the quote just under it.
        layoutParams.leftMargin = (int) (width * 0.07f);
        layoutParams.topMargin = timeText.getBottom();
        addView(subtitleText, layoutParams);
    }

    @Override
    public void refresh() {
        if (shouldRefresh()) {
            if (timeText != null && subtitleText != null) {
                post(() -> updateText());
            }
        }
    }

    private void updateText() {
        timeText.setText(formatTime("HH:mm"));
    }
}
