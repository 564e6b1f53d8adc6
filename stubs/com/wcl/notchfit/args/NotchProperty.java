// Stand-in for the NotchFit library (com.wcl.notchfit): the notch found for a window.
package com.wcl.notchfit.args;

public class NotchProperty {
    private final int notchHeight;

    public NotchProperty(int notchHeight) {
        this.notchHeight = notchHeight;
    }

    public int getNotchHeight() {
        return notchHeight;
    }
}
