/*
 * Precomputes, for one StaticLayout line, its text and the horizontal place of each character, so
 * that animations can place characters one by one. Positions accumulate from the line's left edge,
 * and baseline and left already include the view's text offset.
 */
package com.prilaren.indie.media.animtext;

import android.graphics.PointF;
import android.text.StaticLayout;

/**
 * One line of a StaticLayout: its text and the x and width of each character, offset by the
 * view's text offset.
 */
public class Line {
    public String text;
    public int start;
    public int end;
    public float[] charX;
    public float[] charWidth;
    public float baseline;
    public float left;
    public float width;

    public Line(StaticLayout layout, int lineIndex, PointF textOffset) {
        start = layout.getLineStart(lineIndex);
        end = layout.getLineEnd(lineIndex);
        text = layout.getText().subSequence(start, end).toString();
        baseline = layout.getLineBaseline(lineIndex) + textOffset.y;
        left = layout.getLineLeft(lineIndex) + textOffset.x;
        width = layout.getLineWidth(lineIndex);
        // One entry per UTF-16 char, so a surrogate pair takes two slots, each measured on its
        // own.
        int count = end - start;
        charX = new float[count];
        charWidth = new float[count];
        float x = left;
        for (int i = 0; i < count; i++) {
            // Each x is the previous x plus the previous char's width; for example left 10 with
            // widths 5, 7 and 6 gives x 10, 15 and 22.
            charX[i] = x;
            charWidth[i] = layout.getPaint().measureText(text, i, i + 1);
            x += charWidth[i];
        }
    }
}
