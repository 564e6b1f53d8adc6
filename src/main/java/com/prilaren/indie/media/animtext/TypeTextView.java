/*
 * Animates laid-out text as if typed: a short cursor first appears at the center of the first
 * line, then one character appears every 200 ms with the typed part of each line kept centered and
 * a cursor at its right edge, and finally the whole text is shown. onLayoutChanged builds the line
 * and character lists and the duration, and onDraw picks the phase from getLocalTime and draws
 * from those lists.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class TypeTextView extends AnimateTextView {
    private List<MyChar> chars;
    private Path path;
    private Paint strokePaint;
    private List<Line> lines;
    private float startX = viewWidth / 2.0F;
    private float endX = viewWidth / 2.0F;

    private int visibleLineCount = 0;
    private int drawnCharCount = 0;

    public TypeTextView(Context context) {
        super(context);
    }

    public TypeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayoutChanged(StaticLayout staticLayout) {
        lines = new ArrayList<>();
        chars = new ArrayList<>();
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            // Lines with no characters get no Line entry and add no characters.
            if (staticLayout.getLineStart(i) == staticLayout.getLineEnd(i)) continue;
            Line line = new Line(staticLayout, i, textOffset);
            lines.add(line);
            layoutChars(line, i);
        }
        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(5);
        path = new Path();
        // With 10 characters the duration is 4000 ms, typing ends at 500 + 10 × 200 = 2500 ms, and
        // the full text holds for the rest.
        duration = 2000 + chars.size() * 200;

        visibleLineCount = 0;
        drawnCharCount = 0;
    }

    /**
     * Each character widens the prefix by half its width on both sides of the view center, so
     * drawX and cursorX are the edges of the centered prefix ending at it: in a 400 px view with
     * widths 20 and 30 they are 190/210, then 175/225.
     */
    public void layoutChars(Line line, int lineIndex) {
        startX = viewWidth / 2.0F;
        endX = viewWidth / 2.0F;
        for (int i = 0; i < line.end - line.start; i++) {
            MyChar myChar = new MyChar(line, i, lineIndex);
            startX = startX - myChar.width / 2;
            endX = endX + myChar.width / 2;
            myChar.setDrawX(startX);
            myChar.setCursorX(endX);
            chars.add(myChar);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (chars == null || lines == null) {
            return;
        }

        canvas.drawColor(backgroundColor);

        long localTime = getLocalTime();
        // Phase one draws a 20 px cursor centered on the first line's baseline, shown only after
        // the first 100 ms.
        if (localTime <= 500) {
            if (!chars.isEmpty()) {
                path.moveTo((viewWidth / 2.0F) - 10, chars.get(0).lineBaseline);
                path.lineTo((viewWidth / 2.0F) + 10, chars.get(0).lineBaseline);
            }
        if (localTime > 100) {
            canvas.drawPath(path, strokePaint);
            }
            // The path is emptied every frame so segments from earlier frames are not drawn again.
            path.reset();
        } else if (localTime < chars.size() * 200 + 500) {
            drawnCharCount = 0;
            // show chars
            int drawCount = (int) ((localTime - 500) / 200);
            // At 900 ms drawCount is (900 − 500) / 200 = 2. The clamp gives 0 for an empty list,
            // so the size check below has to run before any get.
            final int curCharIndex = Math.max(0, Math.min(chars.size() - 1, drawCount));

            if (chars.size() <= 0) {
                return;
            }
            // visibleLineCount holds the current character's line index; lines below it are drawn
            // whole and their lengths summed into drawnCharCount.
            if (visibleLineCount != chars.get(curCharIndex).lineIndex) {
                visibleLineCount = chars.get(curCharIndex).lineIndex;
            }
           
            for (int i = 0; i < visibleLineCount; i++) {
                canvas.drawText(lines.get(i).text.toString(), lines.get(i).charX[0], lines.get(i).baseline, paint);
                drawnCharCount = drawnCharCount + lines.get(i).charX.length;
            }
            if (TextUtils.isEmpty(lines.get(visibleLineCount).text)) {
                return;
            }

            if (chars.size() <= 0) {
                return;
            }
            int drawChars = curCharIndex + 1 - drawnCharCount;
            if (drawChars < 0) {
                drawChars = 0;
            } else if (drawChars >= lines.get(visibleLineCount).text.length()) {
                drawChars = lines.get(visibleLineCount).text.length();
            }

            if (curCharIndex < 0 || curCharIndex >= chars.size()) {
                return;
            }
            // The prefix starts at the current character's drawX, which keeps the typed part
            // centered.
            canvas.drawText(lines.get(visibleLineCount).text,
                    0, drawChars,
                    chars.get(curCharIndex).drawX,
                    chars.get(curCharIndex).lineBaseline, paint);
            // Blinks in half-second steps: shown from 1000 to 1499 ms, hidden from 1500 to 1999
            // ms.
            if (localTime / 500 % 2 == 0) {
                path.moveTo(chars.get(curCharIndex).cursorX,  chars.get(curCharIndex).lineBaseline);
                path.lineTo(chars.get(curCharIndex).cursorX + 20,  chars.get(curCharIndex).lineBaseline);
                canvas.drawPath(path, strokePaint);
                path.reset();
            }
        } else {
            // draw all chars
            for (Line line : lines) {
                canvas.drawText(line.text.toString(), line.charX[0], line.baseline, paint);
            }
        }
    }

    public static class MyChar {
        private char character;
        private int lineIndex;
        private float left;
        private float lineLeft;
        private float right;
        private float width;
        private float lineWidth;
        private float lineBaseline;
        private float drawX;
        private float cursorX;

        /**
         * Copies the geometry of the character at charIndex, counted from the line's start, plus
         * the line's baseline; drawX and cursorX are set afterwards by layoutChars.
         */
        public MyChar(Line line, int charIndex, int lineIndex) {
            this.character = line.text.charAt(charIndex);
            this.left = line.charX[charIndex];
            this.lineLeft = line.left;
            this.right = line.charX[charIndex] + line.charWidth[charIndex];
            this.width = line.charWidth[charIndex];
            this.lineWidth = line.width;
            this.lineBaseline = line.baseline;
            this.lineIndex = lineIndex;
        }

        public void setDrawX(float drawX) {
            this.drawX = drawX;
        }

        public void setCursorX(float cursorX) {
            this.cursorX = cursorX;
        }
    }
}
