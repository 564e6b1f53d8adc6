/*
 * Overlay layer that puts a faded, letter-spaced month-day-time label near the top-right, placed
 * vertically inside the top decor strip. The label is created in applyEffect but added only 400 ms
 * later, after the top decor has had time to be laid out, since its top margin is a share of that
 * strip's height. With no top decor the label is not added to the layout.
 */
package com.prilaren.indie.media.effectview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilaren.indie.bean.ViewEffect;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.util.FontUtils;

import java.io.File;

/**
 * 位置： 右上角 正上方
 * 字体颜色 #9c8d64
 * 位置相对顶部装饰高度 0.45f
 * 位置相对右边 0.049f
 * 字体宽：videoWidth*0.025
 * 字与字的距离为0.1f
 */
public class TapeView3 extends EffectLayerView {

    private TextView timeText;

    public TapeView3(Context context) {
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
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.025f);
        timeText.setTextColor(Color.parseColor("#9c8d64"));
        // 65% opacity and letter spacing of 0.1 em give the faded, spaced look; the size is 2.5%
        // of width, 27 px for a 1080 px target.
        timeText.setAlpha(0.65f);
        timeText.setLetterSpacing(0.1f);

        if (viewEffect.fonts != null && viewEffect.fonts.size() > 0) {
            File file = new File(RemoteConfigManager.fontEffectsDir, viewEffect.fonts.get(0));
            Typeface typeface = FontUtils.loadTypeface(file.getPath());
            timeText.setTypeface(typeface,Typeface.BOLD);
        }

        if (topDecorView != null)
            topDecorView.postDelayed(() -> placeTimeView(width), 400);

    }

    private void placeTimeView(int width) {

        LayoutParams tParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 位置偏上
        tParams.addRule(ALIGN_PARENT_RIGHT);
        tParams.addRule(ALIGN_PARENT_TOP);
        tParams.addRule(END_OF);
        tParams.rightMargin = (int) (width * 0.049f);
        if (topDecorView == null) return;
        // Top margin is 45% of the strip's laid-out height, so a 200 px strip gives 90 px; the
        // right margin for width 1080 is 52 px.
        tParams.topMargin = (int) (topDecorView.getHeight() * 0.45f);
        if (timeText == null) return;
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
        // Month and day joined by a colon, then a dot, then hours:minutes in 24-hour form.
        timeText.setText(formatTime("MM:dd.HH:mm"));
    }
}
