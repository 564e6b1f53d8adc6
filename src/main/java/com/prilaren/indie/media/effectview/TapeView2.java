/*
 * Overlay layer that shows a two-line, 80% opaque time stamp near the bottom-left corner, sized at
 * 3% of the width. Its text comes from an English-locale formatter that overrides the base one, so
 * weekday names do not depend on the device language.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.util.FontUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间: 位置 左下
 * <p>
 * 0.8透明度
 * <p>
 * 字体宽：videoWidth*0.03
 */
public class TapeView2 extends EffectLayerView {

    private TextView timeText;

    public TapeView2(Context context) {
        super(context);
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
        // A 1080 px width gives 32.4 px text; for the same width and a 1920 px height the margins
        // come to 75 px left and 96 px bottom.
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.03f);
        timeText.setAlpha(0.8f);

        // The first font is applied in bold; without fonts the default typeface stays and no bold
        // style is set.
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 0) {
            File file = new File(RemoteConfigManager.fontEffectsDir, viewEffect.fonts.get(0));
            Typeface typeface = FontUtils.loadTypeface(file.getPath());
            timeText.setTypeface(typeface, Typeface.BOLD);
        }

        LayoutParams tParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tParams.addRule(ALIGN_PARENT_LEFT);
        tParams.addRule(ALIGN_PARENT_BOTTOM);
        tParams.addRule(END_OF);
        tParams.leftMargin = (int) (width * 0.07f);
        tParams.bottomMargin = (int) (height * 0.05f);

        addView(timeText, tParams);
    }

    @Override
    public void refresh() {
        if (shouldRefresh()) {
            if (timeText != null) {
                post(() -> updateText());
            }
        }
    }

    private void updateText() {
        if (timeText == null) return;

        // Digits are not pattern letters, so the fixed year digits print literally instead of the
        // current year; the rest gives hours:minutes on the first line and day.month plus the
        // short weekday on the second.
        timeText.setText(formatTime("HH:mm\ndd.MM.1988 E"));
    }


    @Override
    protected String formatTime(String formatString) {
        SimpleDateFormat format = new SimpleDateFormat(formatString, Locale.US);
        return format.format(new Date());
    }
}
