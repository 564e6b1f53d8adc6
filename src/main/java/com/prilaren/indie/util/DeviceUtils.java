package com.prilaren.indie.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import com.prilaren.utils.AppContext;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /** Ends the app's process, as the consent dialog's Disagree does. */
    public static void exitApp() {
        Process.killProcess(Process.myPid());
    }

    /** Puts plain text on the system clipboard. */
    public static void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) AppContext.context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }
}
