/*
 * Each has...() method asks whether one runtime permission is granted to the application context;
 * isGranted compares the result of checkSelfPermission with PERMISSION_GRANTED.
 * showGrantCameraToast shows a fixed message through ToastUtils.
 */
package com.prilaren.indie.util;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.prilaren.utils.AppContext;

/**
 * Checks of the runtime permissions the camera screens need, against the application context.
 */
public class PermissionUtils2 {

    public static boolean hasCameraPermission() {
        return isGranted(Manifest.permission.CAMERA);
    }

    public static boolean hasReadStoragePermission() {
        return isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasWriteStoragePermission() {
        return isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void showGrantCameraToast() {
        // The text is written inline rather than read from resources, so it appears in Chinese
        // whatever the device locale.
        ToastUtils.showShortToast("没有相机权限，请在设置中开启");
    }

    private static boolean isGranted(String permission) {
        // A permission that is denied, or that the check does not recognise, returns false.
        return ContextCompat.checkSelfPermission(AppContext.context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
