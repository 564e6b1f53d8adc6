/*
 * Shows an FxSticker as a sequence of bitmaps decoded from its frame paths when first needed, in a
 * box derived from the sticker's ratios and the container size. setSticker must come before play
 * or setCurrentTime, which do nothing without a sticker. play drives setCurrentTime from uptime
 * through a tick that reposts itself, and detaching from the window stops it. Each frame is
 * decoded once and kept for reuse.
 */
package com.prilaren.indie.media.fxsticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

/**
 * Draws a FxSticker's frames in the box its ratios give inside the container. play() runs the
 * frames on the clock (camera); setCurrentTime() shows the frame of a playback time (edit video);
 * an image sticker shows its complete frame.
 */
public class FxStickerView extends View {

    private FxSticker sticker;
    private final RectF box = new RectF();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Decoded bitmaps by frame index, null until that frame is first shown.
     */
    private Bitmap[] frames;
    /**
     * Index of the frame on screen; -1 makes the next showFrame load and draw.
     */
    private int frameIndex = -1;
    private long playStart;
    private boolean playing;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // After detach playing is false, so a pending tick ends without reposting.
            if (!playing) return;
            setCurrentTime((SystemClock.uptimeMillis() - playStart) * 1000);
            // Reposts after one frame's duration, at least 1 ms; for example 2 s over 40 frames is
            // 50000 µs, so every 50 ms.
            postDelayed(this, Math.max(1, getFrameDurationUs() / 1000));
        }
    };

    public FxStickerView(Context context) {
        super(context);
    }

    public void setSticker(FxSticker sticker, int containerWidth, int containerHeight) {
        this.sticker = sticker;
        int count = sticker.framePaths == null ? 0 : sticker.framePaths.size();
        frames = new Bitmap[count];
        frameIndex = -1;
        // Opacity is clamped to 0..1 and scaled to an alpha of 0..255; for example 0.5 gives 128.
        paint.setAlpha(Math.round(255 * Math.max(0, Math.min(1, sticker.opacity))));
        layoutBox(containerWidth, containerHeight);
        showFrame(0);
    }

    public void setVideoSticker(FxSticker sticker, int containerWidth, int containerHeight) {
        setSticker(sticker, containerWidth, containerHeight);
    }

    public void setImageSticker(FxSticker sticker, int containerWidth, int containerHeight) {
        setSticker(sticker, containerWidth, containerHeight);
        // Shows the complete frame instead of the first; showFrame clamps it into range.
        showFrame(sticker.completeFrameIndex);
    }

    public void play() {
        if (sticker == null || frames.length == 0) return;
        playing = true;
        playStart = SystemClock.uptimeMillis();
        // Removing the pending tick first keeps a repeated play from running two ticks.
        removeCallbacks(tick);
        post(tick);
    }

    public long getDurationUs() {
        // Seconds to microseconds; for example 1.5 gives 1500000.
        return sticker == null ? 0 : (long) (sticker.duration * 1000000L);
    }

    /**
     * Frames up to the last play once; after that the frames from completeFrameIndex loop.
     */
    public void setCurrentTime(long timeUs) {
        if (sticker == null || frames.length == 0) return;
        long frameUs = getFrameDurationUs();
        // For example with 10 frames, completeFrameIndex 4 and 100000 µs per frame, 1.25 s is
        // index 12, which wraps to 4 + (12 - 10) % 6 = 6.
        long index = frameUs > 0 ? timeUs / frameUs : 0;
        // loopStart is clamped into the frames, so the loop length frames.length - loopStart is at
        // least 1 and the modulo never divides by zero.
        int loopStart = Math.max(0, Math.min(sticker.completeFrameIndex, frames.length - 1));
        if (index >= frames.length) {
            index = loopStart + (index - frames.length) % (frames.length - loopStart);
        }
        showFrame((int) index);
    }

    private long getFrameDurationUs() {
        return frames == null || frames.length == 0 ? 0 : getDurationUs() / frames.length;
    }

    private void showFrame(int index) {
        // Skipping the index already shown avoids reloading and redrawing on every tick within one
        // frame.
        if (frames.length == 0 || index == frameIndex) return;
        index = Math.max(0, Math.min(index, frames.length - 1));
        if (frames[index] == null) {
            // A path that cannot be decoded leaves null, and onDraw then draws nothing for that
            // frame.
            frames[index] = BitmapFactory.decodeFile(sticker.framePaths.get(index));
        }
        frameIndex = index;
        invalidate();
    }

    private void layoutBox(int w, int h) {
        // Without a width ratio, or when full screen, the sticker fills the container.
        if (sticker.fullScreen || sticker.ratioWidth <= 0) {
            box.set(0, 0, w, h);
            return;
        }
        float bw = sticker.ratioWidth * w;
        // Height comes from the sticker's aspect ratio when set, else from the height ratio; for
        // example width ratio 0.5 of 1000 with ratioSticker 2 gives 500 × 250.
        float bh = sticker.ratioSticker > 0 ? bw / sticker.ratioSticker : sticker.ratioHeight * h;
        // Left is measured from the left ratio, else from the right ratio, else the box is
        // centred; top follows the same order with top, bottom and centre.
        float left = sticker.ratioLeft != -1 ? sticker.ratioLeft * w
                : sticker.ratioRight != -1 ? w - sticker.ratioRight * w - bw : (w - bw) / 2;
        float top = sticker.ratioTop != -1 ? sticker.ratioTop * h
                : sticker.ratioBottom != -1 ? h - sticker.ratioBottom * h - bh : (h - bh) / 2;
        box.set(left, top, left + bw, top + bh);
    }

    @Override
    protected void onDetachedFromWindow() {
        playing = false;
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn before a frame is shown or when its bitmap failed to decode; otherwise
        // the bitmap is scaled into the box.
        if (frameIndex < 0 || frames[frameIndex] == null) return;
        canvas.drawBitmap(frames[frameIndex], null, box, paint);
    }
}
