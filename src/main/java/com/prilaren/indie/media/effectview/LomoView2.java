/*
 * Overlay layer that adds one date label near the bottom-right corner above the base class's
 * decor. Its font size is 8 dp converted to pixels and set in raw pixels, so it does not follow
 * the system text scale. The text is written only by refresh, throttled by shouldRefresh and
 * posted to the view's queue.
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
import com.prilaren.indie.util.ScreenUtils;

import java.io.File;

/**
 * 位置：底部居右
 * 字体颜色：#ff914f
 * 字体大小：8
 */
public class LomoView2 extends EffectLayerView {

    private TextView timeText;

    public LomoView2(Context context) {
        super(context);
    }

    public LomoView2(Context context, AttributeSet attrs) {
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
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.dp2px(8.0f));
        timeText.setTextColor(Color.parseColor("#ff914f"));
        // Uses the first listed font when present; otherwise the default typeface stays.
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 0) {
            File file = new File(RemoteConfigManager.fontEffectsDir, viewEffect.fonts.get(0));
            Typeface typeface = FontUtils.loadTypeface(file.getPath());
            timeText.setTypeface(typeface);
        }

        LayoutParams tParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tParams.addRule(ALIGN_PARENT_RIGHT);
        tParams.addRule(ALIGN_PARENT_BOTTOM);
        tParams.addRule(END_OF);
        // Margins are dp converted to pixels: 20 dp from the right edge and 30 dp from the bottom.
        tParams.rightMargin = ScreenUtils.dp2px(20.0f);
        tParams.bottomMargin = ScreenUtils.dp2px(30.0f);
        timeText.setLayoutParams(tParams);
        addView(timeText, tParams);
    }

    @Override
    public void refresh() {
        if (shouldRefresh()) {
            if (timeText != null) {
                // Posting defers the text change to the view's message queue instead of touching
                // the label inside refresh itself.
                post(() -> updateText());
            }
        }
    }

    private void updateText() {
        // The ′ marks and spaces are not pattern letters, so they print literally: the two-digit
        // year, the month and the day are each preceded by a space and a prime.
        timeText.setText(formatTime(" ′yy ′MM ′dd"));
    }
}
