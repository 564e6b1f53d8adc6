package com.prilaren.indie.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.ryzenrise.indie.cn.R;

/**
 * The app's watermark: its name in the lower right corner of a transparent view laid over the
 * picture, sized in proportion to the view so a captured copy scales with the picture.
 */
public class WatermarkView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    public WatermarkView(Context context) {
        this(context, null);
    }

    public WatermarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatermarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        text = context.getString(R.string.watermark_text);
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setShadowLayer(2, 1, 1, Color.parseColor("#80000000"));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float unit = Math.min(getWidth(), getHeight());
        paint.setTextSize(unit * 0.06f);
        canvas.drawText(text, getWidth() - unit * 0.04f, getHeight() - unit * 0.04f, paint);
    }
}
