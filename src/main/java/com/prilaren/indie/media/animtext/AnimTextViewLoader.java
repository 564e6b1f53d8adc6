/*
 * Chooses the text view for an animated-text bean. No bean gives a view that draws all lines at
 * once. A bean with a class name gets that class from this package by reflection. Anything else,
 * including a class that cannot be found, built or cast, falls back to TypeTextView.
 */
package com.prilaren.indie.media.animtext;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;

import com.prilaren.indie.bean.AnimTextBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the AnimateTextView that plays an AnimTextBean, or a still text view for no bean.
 */
public class AnimTextViewLoader {

    public static AnimateTextView createView(Context context, AnimTextBean bean) {
        if (bean == null) {
            return new StillTextView(context);
        }
        if (bean.className != null) {
            try {
                // The name is taken relative to this package, and the class needs a public
                // constructor taking only a Context and must extend AnimateTextView; otherwise the
                // exception is printed and the fallback below is returned.
                Class<?> cls = Class.forName(AnimTextViewLoader.class.getPackage().getName() + "." + bean.className);
                return (AnimateTextView) cls.getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException | ClassCastException e) {
                e.printStackTrace();
            }
        }
        return new TypeTextView(context);
    }

    /**
     * Draws every line of the text at once, without animation.
     */
    static class StillTextView extends AnimateTextView {
        private List<Line> lines;

        StillTextView(Context context) {
            super(context);
        }

        @Override
        protected void onLayoutChanged(StaticLayout layout) {
            // A fresh list on each layout change drops the lines of the previous text, and a null
            // layout leaves it empty so onDraw draws no text.
            lines = new ArrayList<>();
            if (layout == null) return;
            for (int i = 0; i < layout.getLineCount(); i++) {
                // Lines with no characters are skipped, since their charX array would be empty.
                if (layout.getLineStart(i) == layout.getLineEnd(i)) continue;
                lines.add(new Line(layout, i, textOffset));
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (lines == null) return;
            // The background fills the whole canvas first, then each line is drawn as one string
            // starting at its first character's x.
            canvas.drawColor(backgroundColor);
            for (Line line : lines) {
                if (line.charX.length > 0) canvas.drawText(line.text, line.charX[0], line.baseline, paint);
            }
        }
    }
}
