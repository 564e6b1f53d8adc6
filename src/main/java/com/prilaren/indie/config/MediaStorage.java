/*
 * Builds timestamp-named paths for photos and videos, creating each folder on demand. Saved media
 * goes to a DCIM/Indie folder on external storage, and temporary files go to a temp folder under
 * the app's files directory. Other helpers copy a finished file to its destination and ask the
 * media scanner to index it, delete single files, and empty the temp folder. All folder paths are
 * fixed when the class first loads, so App.appContext must be set before any use.
 */
package com.prilaren.indie.config;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.prilaren.indie.App;
import com.prilaren.utils.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MediaStorage {
    private static final String externalRoot = Environment.getExternalStorageDirectory().getPath();
    private static final String dcimIndieDir = externalRoot + File.separator + "DCIM" + File.separator + "Indie";
    private static final String indieDir = externalRoot + File.separator + "Indie";
    private static final String filesRoot = App.appContext.getFilesDir().getPath();
    private static final String tempDir = filesRoot + File.separator + "temp";

    public static String newTempPhotoPath() {
        File file = new File(tempDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Names have millisecond resolution, so two calls within the same millisecond return the
        // same path.
        return tempDir + File.separator + timestampName() + ".jpg";
    }

    public static String newPhotoPath() {
        File dir = new File(dcimIndieDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dcimIndieDir + File.separator + timestampName() + ".jpg";
    }


    public static String newVideoPath() {
        File dir = new File(dcimIndieDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dcimIndieDir + File.separator + timestampName() + ".mp4";
    }


    /**
     * Returns null if a file with this millisecond name already exists or if creating it throws.
     * Otherwise an empty file now exists at the returned path.
     */
    public static String createTempVideoFile() {
        File dir = new File(tempDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = tempDir + File.separator + timestampName() + ".mp4";
        File file = new File(path);
        if (file.exists()) {
            return null;
        } else {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return path;
    }

    /**
     * Uses the same naming as createTempVideoFile but creates nothing, so the path stays free only
     * until something else claims it. Null means the name is already taken.
     */
    public static String getTempVideoPath() {
        File dir = new File(tempDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String path = tempDir + File.separator + timestampName() + ".mp4";
        File file = new File(path);
        if (file.exists()) {
            return null;
        }
        return path;
    }

    /**
     * Yields 17 digits: a four-digit year, then month, day, 24-hour hour, minute, second and
     * milliseconds, in the default time zone.
     */
    public static String timestampName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return dateFormat.format(Calendar.getInstance().getTime());
    }

    public static void deleteFile(String filPath) {
        new File(filPath).delete();
    }

    public static void saveAndScanFile(Context context, String srcPath, String outputPath) {
        FileUtil.copyFile(srcPath, outputPath);
        // Broadcast after the copy, using a file URI built from the raw output path.
        Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.parse("file://" + outputPath));
        context.sendBroadcast(localIntent);
    }

    public static void scanFile(Context context, String filePath) {
        // Once the scanner has indexed the file, the callback rebroadcasts a scan intent carrying
        // the URI the scanner returned.
        MediaScannerConnection.scanFile(context,
                new String[]{filePath}, null, (filePath1, uri) -> scanUri(context, filePath1, uri));
    }

    private static void scanUri(Context context, String filePath, Uri uri) {
        Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        localIntent.setData(uri);
        context.sendBroadcast(localIntent);
    }

    public static void clearTempDir() {
        File dir = new File(tempDir);
        if (!dir.exists()) {
            return;
        }
        // Deletes only direct entries; File.delete fails on a non-empty subdirectory, so nested
        // content is kept.
        for (String fileName : dir.list()) {
            File file = new File(dir, fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
