/*
 * Lays out children like a RelativeLayout, then cuts them to a chat-bubble shape. It does this by
 * drawing a nine-patch bubble over them in destination-in mode, so only child pixels under the
 * bubble's opaque parts stay visible. The mask starts at half the screen width by a quarter of the
 * screen height, and setRatio resizes it to a width-to-height ratio. The bubble image is picked
 * once, during construction, from the view's tag.
 */
package com.prilaren.feedback.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.prilaren.feedback.R;

public class BubbleMaskFrame extends RelativeLayout {
    private Bitmap bubbleBitmap;
    private Paint maskPaint;
    private Paint colorPaint;

    /**
     * Size in pixels of the drawn bubble only. It is read in dispatchDraw and does not change the
     * view's measured size.
     */
    public int maskWidth, maskHeight;

    private int screenHalfWidth;
    private int defaultHeight;

    public BubbleMaskFrame(Context context) {
        super(context);
        setup(context);
    }

    public BubbleMaskFrame(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setup(context);
    }

    private void setup(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);

        screenHalfWidth = metrics.widthPixels / 2;
        maskWidth = screenHalfWidth;
        defaultHeight = metrics.heightPixels / 4;
        maskHeight = defaultHeight;

        // No tag or a tag of 0 selects the first bubble shape, and any other number selects the second.
        if (getTag() == null || Integer.parseInt((String) getTag()) == 0) {
            bubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chat_bubble1);
        } else {
            bubbleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.chat_bubble2);
        }

        colorPaint = new Paint();
        colorPaint.setColor(Color.RED);

        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // must be called to enable transparency level
        canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);

        // Children are drawn into the offscreen layer, so the DST_IN draw below trims only them
        // and not what lies behind this view.
        super.dispatchDraw(canvas);

        Rect rect = new Rect(0, 0, maskWidth, maskHeight);
        // The nine-patch chunk lets the bubble stretch to fill the rect while its fixed regions
        // keep their size.
        NinePatch dialogMaskPatch = new NinePatch(bubbleBitmap, bubbleBitmap.getNinePatchChunk(), null);
        dialogMaskPatch.draw(canvas, rect, maskPaint);
    }

    /**
     * The ratio is width over height. Ratios above 1 keep half the screen width and shrink the
     * height, and the rest keep a quarter of the screen height and shrink the width. On a
     * 1080x1920 screen, 2.0 gives 540x270, 0.5 gives 240x480, and zero or a negative value falls
     * back to 1.0, which gives 480x480.
     */
    public void setRatio(double ratio) {
        if (ratio <= 0) {
            ratio = 1d;
        }
        if (ratio > 1) {
            maskWidth = screenHalfWidth;
            maskHeight = (int) (maskWidth / ratio);
        } else {
            maskHeight = defaultHeight;
            maskWidth = (int) (maskHeight * ratio);
        }
        invalidate();
    }
}
