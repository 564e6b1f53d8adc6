/*
 * Copies the bytes behind a content or file URI string into a file path, creating the
 * destination's parent folders first, and reports the outcome as a boolean instead of throwing.
 */
package com.prilaren.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies what a content or file URI points at into a file.
 */
public final class FileCopyUtils {

    private FileCopyUtils() {
    }

    public static boolean copyUriToFile(Context context, String uriString, String dstPath) {
        File dst = new File(dstPath);
        File parent = dst.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Both streams open in the try header, so the destination is created or truncated even
        // when the resolver yields no stream; every exception, from parsing to writing, ends as
        // false.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uriString));
             OutputStream out = new FileOutputStream(dst)) {
            if (in == null) {
                return false;
            }
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
