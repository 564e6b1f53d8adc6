/*
 * Renders a text string as a View whose text size and dimensions are fitted to a square area, and
 * drives a frame loop that subclasses can animate against. The constructors pick a square of half
 * the screen width, then init prepares the paint, runs the onSetup hook, and applies font, colour
 * and layoutText. layoutText steps the text size down until the wrapped text fits, records
 * textWidth, textHeight and textBounds, passes the final StaticLayout to onLayoutChanged, and
 * resizes the view's layout params on a posted pass. start runs a ValueAnimator only as a
 * per-frame invalidate ticker, while getLocalTime turns wall-clock deltas into a looping phase.
 * Easing helpers map a 0..1 fraction to curved progress.
 */
package com.prilaren.indie.media.animtext;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

public class AnimateTextView extends View {

    /**
     * Length of one cycle in milliseconds at speed 1; getLocalTime divides it by speed to set how
     * fast phase advances.
     */
    protected long duration = 4000;
    private float speed = 1.0f;

    /**
     * width and height are the requested square; viewWidth and viewHeight are overwritten by
     * layoutText to wrap the text plus padding.
     */
    protected float width, height;
    protected float viewWidth, viewHeight;
    protected float screenWidth;
    protected int backgroundColor = Color.parseColor("#00000000");

    /**
     * While running, getLocalTime overwrites this with phase; while stopped, only setProgress
     * changes it.
     */
    protected float progress;

    protected Typeface font;
    protected TextPaint paint;
    protected float textSize;
    protected int textColor = Color.WHITE;
    protected int[] colors;

    protected float textWidth;
    protected float textHeight;
    protected String text = "text".toUpperCase();

    /**
     * Stays false until init finishes, so setFont and setSize called during setup do not run
     * layoutText ahead of init's own call.
     */
    private boolean initialized;
    protected volatile boolean running;
    private ValueAnimator animator;
    /**
     * A negative value means no frame has been timed since start, so the first getLocalTime call
     * sees a zero delta.
     */
    private long lastTimeMillis = -1;
    protected float phase = 0;

    protected PointF textOffset;
    protected RectF textBounds;
    private boolean autoSize = true;
    protected String label;
    private boolean textChanged = false;

    protected float padding;
    protected float paddingX;
    protected float paddingY;
    protected boolean simpleLayout;
    float defaultRatio;

    /**
     * Example: on a 1080 px wide screen the initial area is 540 by 540.
     */
    public AnimateTextView(Context context) {
        super(context);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        width = screenWidth / 2;
        height = screenWidth / 2;
        simpleLayout = true;
        defaultRatio = 0.8f;
        init();
    }

    public AnimateTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        width = screenWidth / 2;
        height = screenWidth / 2;
        simpleLayout = true;
        defaultRatio = 0.8f;
        init();
    }

    /**
     * onSetup runs after the paint exists but before font, colour and layout are applied, so a
     * subclass can set font, textColor or simpleLayout there and have them take effect.
     */
    private void init() {
        viewWidth = width;
        viewHeight = height;
        padding = getResources().getDisplayMetrics().density * 10;
        paddingX = padding;
        paddingY = padding;
        paint = new TextPaint();
        paint.setAntiAlias(true);
        onSetup();

        // setFont ignores null, so nothing is applied unless onSetup assigned a font.
        setFont(font);
        setTextColor(textColor);
        setBackgroundColor(backgroundColor);

        layoutText();

        initialized = true;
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

    /**
     * Cancelling here stops the ticker from invalidating a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /**
     * The animator's int values are never read; it only serves as a per-frame callback lasting
     * Integer.MAX_VALUE ms. phase is not reset, so a restart resumes the cycle where stop left it.
     */
    public void start() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        lastTimeMillis = -1;
        running = true;
        animator = ValueAnimator.ofInt(0, Integer.MAX_VALUE);
        animator.setDuration(Integer.MAX_VALUE);
        animator.addUpdateListener(this::onAnimationUpdate);
        animator.start();
    }

    /**
     * Reports the progress field as last set by getLocalTime or setProgress, not a value computed
     * for this frame.
     */
    private void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    /**
     * With running false, getLocalTime derives time from progress instead of advancing phase.
     */
    public void stop() {
        running = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private TextAnimListener listener;

    public void setListener(TextAnimListener listener) {
        this.listener = listener;
    }

    public void setFont(Typeface font) {
        if (font == null) {
            return;
        }
        this.font = font;
        paint.setTypeface(font);
        onFontChanged(font);
        if (initialized) {
            layoutText();
        }
    }

    /**
     * Example: duration 4000 at speed 2 gives 2000.
     */
    public long getScaledDuration() {
        return (long) (duration / speed);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    /**
     * Letter spacing scales with size in ems: at 60 px it is 0.04 em. It is only set on API 21 and
     * up.
     */
    protected void setTextSize(float textSize) {
        this.textSize = textSize;
        paint.setTextSize(textSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paint.setLetterSpacing(textSize / 1500);
        }
    }

    /**
     * Blank or null text is ignored, leaving the previous text and layout.
     */
    public void setText(String text) {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        this.text = text;
        textChanged = true;
        layoutText();
    }

    public String getText() {
        return text;
    }

    /**
     * The first colour becomes the text colour; a null or empty array leaves the text colour
     * unchanged.
     */
    public void setColors(int[] colors) {
        this.colors = colors;
        if (colors != null && colors.length > 0) {
            setTextColor(colors[0]);
        }
    }

    public int[] getColors() {
        return colors;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        paint.setColor(textColor);
        invalidate();
    }

    public int getTextColor() {
        return textColor;
    }

    public Typeface getFont() {
        return font;
    }

    /**
     * Only stores the value; the View's own background is not changed.
     */
    @Override
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * Lays out at a fraction of screen width and scales back up. Example: screen 1000, ratio 0.5
     * gives size 500, scale 2 and offset -1000 * (-0.5 / 2) = 250 on both axes.
     */
    public void setSizeRatio(float ratio) {
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        setSize(screenWidth * ratio);

        float scale = 1 / ratio;

        setScaleX(scale);
        setScaleY(scale);
        float offset = -screenWidth * ((ratio - 1.0f) / 2);
        setX(offset);
        setY(offset);
    }

    public void setSize(float size) {
        width = size;
        height = size;
        viewWidth = width;
        viewHeight = height;
        if (initialized) {
            layoutText();
        }
    }

    public float getViewWidth() {
        return viewWidth;
    }

    public float getViewHeight() {
        return viewHeight;
    }

    /**
     * With simpleLayout off, the subclass gets onLayoutChanged(null) and must set viewWidth and
     * viewHeight itself before the posted resize reads them.
     */
    protected void layoutText() {
        if (!simpleLayout) {
            onLayoutChanged(null);

            post(new Runnable() {
                @Override
                public void run() {
                    getLayoutParams().width = (int) viewWidth;
                    getLayoutParams().height = (int) viewHeight;
                    setLayoutParams(getLayoutParams());
                }
            });
            invalidate();
            return;
        }
        viewWidth = width;
        viewHeight = height;

        // Fitting always restarts from 30sp, whatever the current size.
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, getResources().getDisplayMetrics());

        setTextSize(size);

        int maxWidth = Math.max(0, (int) (viewWidth - 2 * padding));

        // At most three proportional steps. Example: size 90, layoutHeight 300, allowed 200 gives
        // optimal 60, then size = (90 - 60) * 0.4 + 60 = 72, moving 60% of the way toward the
        // estimate.
        final int maxDepth = 3;
        float overshoot = 0.4f;
        int depth = 0;
        StaticLayout layout;
        layout = new StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        float optimalTextSize = size;
        int layoutHeight = layout.getLineBottom(layout.getLineCount() - 1) - layout.getLineTop(0);
        float allowedTextHeight = viewHeight - 2 * padding;
        // shrink the text size towards the size that fits the available height
        while (layoutHeight > allowedTextHeight) {
            if (depth++ >= maxDepth) break;
            optimalTextSize = size * allowedTextHeight / layoutHeight;
            size = (size - optimalTextSize) * overshoot + optimalTextSize;

            setTextSize(size);

            maxWidth = Math.max(0, (int) (viewWidth - 2 * padding));
            layout = new StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            layoutHeight = layout.getLineBottom(layout.getLineCount() - 1) - layout.getLineTop(0);
        }

        // shrink until no line is wrapped beyond the explicit line breaks
        while (maxWidth > 0 && layout.getLineCount() != countLines(text) + 1) {
            size -= 1;
            setTextSize(size);

            maxWidth = Math.max(0, (int) (viewWidth - 2 * padding));
            layout = new StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            layoutHeight = layout.getLineBottom(layout.getLineCount() - 1) - layout.getLineTop(0);
        }

        // If the text is still too tall, the last proportional estimate is used even if it brings
        // back wrapping.
        if (layoutHeight > allowedTextHeight) {
            setTextSize(optimalTextSize);

            maxWidth = Math.max(0, (int) (viewWidth - 2 * padding));
            layout = new StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            layout.getLineBottom(layout.getLineCount() - 1);
            layout.getLineTop(0);
        }

        // Finds the horizontal extent of the centred lines to measure the real text width.
        float minLineLeft = (float) Integer.MAX_VALUE;
        float maxLineRight = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineLeft(i) < minLineLeft) {
                minLineLeft = layout.getLineLeft(i);
            }
            if (layout.getLineRight(i) > maxLineRight) {
                maxLineRight = layout.getLineRight(i);
            }
        }

        maxWidth = Math.max(0, (int) (viewWidth - 2 * padding));
        layout = new StaticLayout(text, paint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        // One extra pixel is added to the measured line span.
        textWidth = maxLineRight - minLineLeft + 1;
        textHeight = layout.getHeight();


        // The view now wraps the text, replacing the square-based sizes set above.
        viewHeight = textHeight + 2 * padding;
        viewWidth = textWidth + 2 * padding;

        // Rebuilt at the text's own width so lines centre within it; textBounds is this layout's
        // ink box shifted by the padding into view coordinates.
        layout = new StaticLayout(text, paint, (int) textWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
        minLineLeft = (float) Integer.MAX_VALUE;
        maxLineRight = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineLeft(i) < minLineLeft) {
                minLineLeft = layout.getLineLeft(i);
            }
            if (layout.getLineRight(i) > maxLineRight) {
                maxLineRight = layout.getLineRight(i);
            }
        }
        textOffset = new PointF(padding, padding);
        textBounds = new RectF(textOffset.x + minLineLeft + 0, textOffset.y + layout.getLineTop(0), textOffset.x + maxLineRight, textOffset.y + layout.getLineBottom(layout.getLineCount() - 1));

        onLayoutChanged(layout);

        // The layout-params resize is posted to a later main-thread pass, not applied within this
        // call.
        post(new Runnable() {
            @Override
            public void run() {
                getLayoutParams().width = (int) viewWidth;
                getLayoutParams().height = (int) viewHeight;
                setLayoutParams(getLayoutParams());
            }
        });
        invalidate();
    }

    /**
     * Counts only '\n' characters; layoutText adds one to get the line count.
     */
    protected int countLines(String str) {
        int cnt = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\n') {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Has a lasting effect only while stopped; while running, getLocalTime overwrites progress.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    /**
     * Returns time within one cycle, always 0..duration whatever the speed. Example: duration
     * 4000, speed 2, dt 16 ms adds 16 / 2000 = 0.008 to phase. Once phase exceeds 1 it is reset to
     * 0, dropping the excess.
     */
    protected long getLocalTime() {
        if (!running) {
            return (long) (progress * duration);
        }

        long currentTimeMillis = System.currentTimeMillis();
        if (lastTimeMillis < 0) {
            lastTimeMillis = currentTimeMillis;
        }
        long dt = currentTimeMillis - lastTimeMillis;
        lastTimeMillis = currentTimeMillis;
        phase += dt * 1f / (duration / speed);
        if (phase > 1) {
            phase = 0;
        }
        this.progress = phase;

        return (long) (progress * duration);
    }

    protected void logError(String message) {
        Log.e("--------", message);
    }

    /**
     * Hook called once from init, before font, colour and layout are applied.
     */
    protected void onSetup() {
    }

    /**
     * Called on each non-null setFont, before any relayout.
     */
    protected void onFontChanged(Typeface font) {
    }

    protected void onLayoutChanged(StaticLayout layout) {
    }

    public float getPadding() {
        return padding;
    }

    /**
     * Does not update paddingX or paddingY or relayout; the new value applies on the next
     * layoutText.
     */
    public void setPadding(float padding) {
        this.padding = padding;
    }

    public interface TextAnimListener {
        void onProgress(float progress);
    }

    /**
     * Endpoints return exactly; t = 0.5 gives 2^0 / 2 = 0.5.
     */
    float easeInOutExpo(float t) {
        return (t == 0.0 || t == 1.0) ? t : t < 0.5 ? (float) Math.pow(2, (20 * t) - 10) / 2 : (2 - (float) Math.pow(2, -20 * t + 10)) / 2;
    }

    /**
     * Overshoots before settling: t = 0.5 gives k = 0.5 and 1 - (0.125 - 0.5) = 1.375.
     */
    float easeOutWobble(float t) {
        float k = 1f - t;
        return 1f - (k * k * k - k * (float) Math.sin(k * Math.PI));
    }

    /**
     * t = 0.5 gives 0.75.
     */
    float easeOutQuad(float t) {
        return -t * (t - 2);
    }


    /**
     * The exponent is base * 2: base 1 gives 1 - (1 - t)^2, base 1.5 gives 1 - (1 - t)^3.
     */
    float easeOutPow(float t, float base) {
        double inverse;
        if (base == 1.0) {
            double remaining = 1.0 - t;
            inverse = remaining * remaining;
        } else {
            inverse = Math.pow(1.0 - t, base * 2);
        }
        return (float) (1 - inverse);
    }

    /**
     * Exponent base * 2; base 1 gives t^2.
     */
    float easeInPow(float t, float base) {
        if (base == 1.0) {
            return t * t;
        }
        return (float) (Math.pow(t, base * 2));
    }


    /**
     * t = 0.25 gives 0.125 and t = 0.75 gives 0.875, symmetric about 0.5.
     */
    float easeInOutQuad(float t) {
        return t < .5 ? 2 * t * t : -2 * t * t + 4 * t - 1;
    }

    /**
     * Maps 0 to cos(pi) / 2 + 0.5 = 0 and 1 to 1.
     */
    float easeInOutSine(float t) {
        return (float) (Math.cos((t + 1) * Math.PI) / 2 + 0.5);
    }

    float easeOutCubic(float t) {
        return (t - 1) * (t - 1) * (t - 1) + 1;
    }

    /**
     * t = 0.75 gives (-0.25)(-0.5)(-0.5) + 1 = 0.9375.
     */
    float easeInOutCubic(float t) {
        return t < 0.5 ? 4 * t * t * t : (t - 1) * (2 * t - 2) * (2 * t - 2) + 1;
    }
}
