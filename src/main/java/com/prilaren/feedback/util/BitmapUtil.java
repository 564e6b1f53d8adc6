/*
 * Decodes in two passes: a bounds-only read gives the size, a power-of-two sample size cuts
 * memory, and an exact scale then brings the shorter side down to the target.
 */
package com.prilaren.feedback.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads a picture's size, decodes it scaled down, and writes it back as JPEG.
 */
public class BitmapUtil {

    public static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Decodes the picture so that its shorter side is shortSide pixels.
     */
    public static Bitmap decodeScaled(String path, int shortSide) throws IOException {
        BitmapFactory.Options bounds = decodeBounds(path);
        int shorter = Math.min(bounds.outWidth, bounds.outHeight);
        if (shorter <= 0) {
            throw new IOException("not a picture: " + path);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Finds the largest power-of-two sample that keeps the shorter side at least shortSide:
        // 4000 and 1080 give 2, since 4000/4 = 1000 would fall short.
        while (shorter / (options.inSampleSize * 2) >= shortSide) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null) {
            throw new IOException("cannot decode " + path);
        }
        float scale = shortSide / (float) Math.min(sampled.getWidth(), sampled.getHeight());
        // Pictures already at or below the target are returned as decoded and are never upscaled.
        if (scale >= 1f) {
            return sampled;
        }
        return Bitmap.createScaledBitmap(sampled, Math.round(sampled.getWidth() * scale),
                Math.round(sampled.getHeight() * scale), true);
    }

    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Written as JPEG at quality 90, so any transparency is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
