/*
 * Creates empty image or video files in the shared Pictures directory, turns a file into a URI
 * that other apps can open, and asks the media scanner to index a path. getUriForFile returns null
 * when the file is missing or conversion fails. scanFile broadcasts the scanned URI and then
 * reports completion through OnScanFinishListener.
 */
package com.prilaren.album.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    public static File createImageFile() {
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // Names come from the current millisecond time, so two calls in the same millisecond pick
        // the same file. If createNewFile throws, the error is only printed and the File is still
        // returned, without a guarantee that it exists.
        File tempFile = new File(storageDir, System.currentTimeMillis() + ".jpg");
        try {
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    public static File createVideoFile() {
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // Videos also go into the Pictures directory, under an .mp4 name.
        File tempFile = new File(storageDir, System.currentTimeMillis() + ".mp4");
        try {
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    public static Uri getUriForFile(Activity context, File file) {
        Uri uri = null;
        try {
            if (file != null && file.exists()) {
                String packageName = context.getPackageName();
                // The authority must match a FileProvider declared in the manifest as the package
                // name plus .fileprovider; otherwise FileProvider throws, the catch below prints
                // the error, and null is returned.
                String authority = packageName + ".fileprovider";
                if (Build.VERSION.SDK_INT > 23) {
                    uri = FileProvider.getUriForFile(context, authority, file);
                } else {
                    uri = Uri.fromFile(file);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uri;
    }

    /**
     * 通知更新媒体文件库
     */
    public static void scanFile(Context context, String path, OnScanFinishListener listener) {
        if (context == null || path == null) return;
        MediaScannerConnection.scanFile(context, new String[]{path}, null,
                (path1, uri) -> notifyScanned(context, listener, path1, uri));
    }

    private static void notifyScanned(Context context, OnScanFinishListener listener, String path, Uri uri) {
        // The uri the scanner reports can be null if the scan failed. The listener is called after
        // the broadcast is sent.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        context.sendBroadcast(intent);
        if (listener != null) listener.onFinish();
    }

    public interface OnScanFinishListener {
        void onFinish();
    }
}
