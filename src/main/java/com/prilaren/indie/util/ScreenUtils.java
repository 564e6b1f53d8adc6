/*
 * Converts dp and sp to whole pixels and reports the screen size. Every value is read from the
 * display metrics of App.appContext, so that context must be set before any call.
 */
package com.prilaren.indie.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.prilaren.indie.App;

public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static int dp2px(float dp) {
        // applyDimension multiplies by the density (scaledDensity for sp), and Math.round takes
        // the nearest pixel: 10 dp at density 2.75 is 27.5, which rounds to 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics()));
    }

    public static int sp2px(float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics()));
    }

    public static int getScreenWidth() {
        // These are the metrics of the app's resources, which can leave out the system bars;
        // getRealScreenHeight reads the whole display instead.
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** Height of the whole display, system bars included. */
    public static int getRealScreenHeight() {
        WindowManager wm = (WindowManager) App.appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }

    private static DisplayMetrics metrics() {
        return App.appContext.getResources().getDisplayMetrics();
    }
}
