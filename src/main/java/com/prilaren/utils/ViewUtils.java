package com.prilaren.utils;

import android.graphics.PointF;
import android.view.View;
import android.view.ViewParent;

/**
 * View geometry helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Moves p from descendant's coordinates into ancestor's, in place, adding each view's position
     * in its parent minus the scroll of the views in between.
     */
    public static void mapPointToAncestor(PointF p, View descendant, View ancestor) {
        View view = descendant;
        while (view != null && view != ancestor) {
            p.x += view.getLeft() + view.getTranslationX();
            p.y += view.getTop() + view.getTranslationY();
            ViewParent parent = view.getParent();
            if (!(parent instanceof View)) {
                break;
            }
            view = (View) parent;
            if (view != ancestor) {
                p.x -= view.getScrollX();
                p.y -= view.getScrollY();
            }
        }
    }
}
