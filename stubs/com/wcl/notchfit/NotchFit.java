// Stand-in for the NotchFit library (com.wcl.notchfit): reads the top cutout inset of the window.
package com.wcl.notchfit;

import android.app.Activity;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.wcl.notchfit.args.NotchProperty;
import com.wcl.notchfit.core.OnNotchCallBack;

public class NotchFit {

    /**
     * Calls back once the window is attached, with the notch height (0 without a cutout).
     */
    public static void fit(Activity activity, OnNotchCallBack callBack) {
        View decor = activity.getWindow().getDecorView();
        decor.post(() -> callBack.onNotchReady(new NotchProperty(notchHeight(decor))));
    }

    private static int notchHeight(View decor) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }
        WindowInsets insets = decor.getRootWindowInsets();
        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
        return cutout != null ? cutout.getSafeInsetTop() : 0;
    }
}
