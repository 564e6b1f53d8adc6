/*
 * Overlay layer showing a clock in the top-right corner plus two small labels, an italic line and
 * an AM/PM marker, positioned relative to the clock. The clock is added first; the two labels
 * follow 200 ms later, once the clock has had a chance to be laid out, because their margins are
 * computed from its bounds. refresh does nothing until both the clock and the marker exist, then
 * writes the hour:minute text and the marker.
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
 * 位置：右上
 * 字体颜色 #b42a4d
 * 字体宽：videoWidth*0.05
 * <p>
 * 副标题字体颜色：#b42a4d
 * 副标题字体宽：videoWidth * 0.015
 */
public class QuoteView10 extends EffectLayerView {

    private TextView timeText;
    private TextView amText;

    public QuoteView10(Context context) {
        super(context);
    }

    public QuoteView10(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void applyEffect(ViewEffect viewEffect, int width, int height) {
        super.applyEffect(viewEffect, width, height);
        if (viewEffect == null) return;

        timeText = new TextView(getContext());
        // Text sizes scale with the given width: 5% here, so a 1080 px width gives 54 px text.
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.05f);
        timeText.setTextColor(Color.parseColor("#b42a4d"));

        Typeface typeface = Typeface.DEFAULT;
        if (viewEffect.fonts != null && viewEffect.fonts.size() > 0) {
            File file = new File(RemoteConfigManager.fontEffectsDir, viewEffect.fonts.get(0));
            typeface = FontUtils.loadTypeface(file.getPath());
        }
        timeText.setTypeface(typeface);
        LayoutParams tParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tParams.addRule(ALIGN_PARENT_TOP);
        tParams.addRule(ALIGN_PARENT_RIGHT);
        tParams.addRule(END_OF);
        // With width 1080 and height 1920 the clock sits 105 px from the right (105.84 truncated)
        // and 134 px from the top.
        tParams.rightMargin = (int) (width * 0.098f);
        tParams.topMargin = (int) (height * 0.07f);
        addView(timeText, tParams);

        Typeface finalTypeface = typeface;
        // Before layout a view reports 0 for its bounds, so the delay is what gives addSubtitle
        // real values from the clock; the resolved typeface is copied to a final local so the
        // lambda can capture it.
        timeText.postDelayed(() -> addSubtitle(width, finalTypeface), 200);
    }

    private void addSubtitle(int width, Typeface typeface) {
        TextView textView = new TextView(getContext());
        float textSize = width * 0.015f;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(Color.parseColor("#b42a4d"));
        String text = "I am who I am";
        textView.setText(text);
        textView.setTypeface(typeface, Typeface.ITALIC);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(ALIGN_PARENT_TOP);
        layoutParams.addRule(ALIGN_PARENT_RIGHT);
        layoutParams.addRule(END_OF);
        // placed relative to the already laid out time text
        layoutParams.rightMargin = (int) (width - timeText.getRight() + timeText.getWidth() * 0.66f);
        layoutParams.topMargin = (int) (timeText.getTop() - (timeText.getTop() * 0.20f));
        addView(textView, layoutParams);

        amText = new TextView(getContext());
        amText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        amText.setTextColor(Color.parseColor("#b42a4d"));
        String textAm = "AM";
        amText.setText(textAm);
        amText.setTypeface(typeface);
        LayoutParams amLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        amLayoutParams.addRule(ALIGN_PARENT_TOP);
        amLayoutParams.addRule(ALIGN_PARENT_RIGHT);
        amLayoutParams.addRule(END_OF);
        // Keeps 10% of the clock's right gap, so 105 becomes 10 after truncation, and starts the
        // marker halfway down the clock.
        amLayoutParams.rightMargin = (int) ((width - timeText.getRight()) - (width - timeText.getRight()) * 0.90f);
        amLayoutParams.topMargin = (int) (timeText.getTop() + (timeText.getHeight() / 2f));
        addView(amText, amLayoutParams);
    }


    @Override
    public void refresh() {
        if (shouldRefresh()) {
            // Both views are required, so nothing is written during the 200 ms before the labels
            // appear.
            if (timeText != null && amText != null) {
                post(() -> updateText());
            }
        }
    }

    private void updateText() {
        if (timeText != null)
        timeText.setText(formatTime("HH:mm"));
        if (amText != null)
        amText.setText(formatTime("a"));
    }
}
