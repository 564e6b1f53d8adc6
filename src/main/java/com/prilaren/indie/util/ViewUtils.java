/*
 * Static helpers for the activity window and the soft keyboard. initWindow sets the fullscreen
 * window flag, then applies the immersive system-UI flags through hideNavigationBar. Each keyboard
 * method gets the input method service from the given view's context.
 */
package com.prilaren.indie.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public final class ViewUtils {

    /**
     * Sticky immersive mode with the bars hidden. Content is laid out as if the bars were absent,
     * so it stays put when a swipe briefly brings them back.
     */
    private static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    private ViewUtils() {
    }

    /** Full-screen window, system bars hidden; callable before or after setContentView. */
    public static void initWindow(Activity activity) {
        Window window = activity.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        hideNavigationBar(window.getDecorView());
    }

    public static void hideNavigationBar(View decorView) {
        decorView.setSystemUiVisibility(IMMERSIVE_FLAGS);
    }

    public static void showKeyboard(View view) {
        imm(view.getContext()).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        imm(view.getContext()).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // With no focused view, the decor view's window token is used instead, so the keyboard is
        // still hidden for this window.
        hideKeyboard(focus != null ? focus : activity.getWindow().getDecorView());
    }

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
