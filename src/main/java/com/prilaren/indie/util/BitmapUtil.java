package com.prilaren.indie.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decoding, drawing and saving of bitmaps.
 */
public class BitmapUtil {

    public static class ImageSize {
        public int width;
        public int height;
    }

    /**
     * Draws the view at its current size. Null when it has no size yet.
     */
    public static Bitmap captureView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * A new bitmap: the picture with the watermark stretched over the whole of it. The inputs stay
     * as they are.
     */
    public static Bitmap addWatermark(Bitmap picture, Bitmap watermark) {
        Bitmap result = picture.copy(Bitmap.Config.ARGB_8888, true);
        drawOver(result, watermark);
        return result;
    }

    /**
     * A new bitmap with the overlay stretched over the base. The inputs stay as they are.
     */
    public static Bitmap overlayBitmap(Bitmap base, Bitmap overlay) {
        return addWatermark(base, overlay);
    }

    private static void drawOver(Bitmap target, Bitmap overlay) {
        Canvas canvas = new Canvas(target);
        Rect dst = new Rect(0, 0, target.getWidth(), target.getHeight());
        canvas.drawBitmap(overlay, null, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    public static Bitmap decodeFile(String path) {
        return decode(path, null);
    }

    /**
     * Null when the file cannot be read or decoded.
     */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes at about dstWidth × dstHeight (sampled down first, then scaled). Null on failure.
     */
    public static Bitmap decodeScaled(String path, int dstWidth, int dstHeight) {
        ImageSize size = getImageSize(path);
        if (size.width <= 0 || size.height <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (size.width / (options.inSampleSize * 2) >= dstWidth
                && size.height / (options.inSampleSize * 2) >= dstHeight) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled = decode(path, options);
        if (sampled == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, dstWidth, dstHeight, true);
        if (scaled != sampled) {
            sampled.recycle();
        }
        return scaled;
    }

    public static ImageSize getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(path, options);
        ImageSize size = new ImageSize();
        size.width = options.outWidth;
        size.height = options.outHeight;
        return size;
    }

    /**
     * EXIF orientation in degrees (0, 90, 180, 270); 0 when unknown.
     */
    public static int readRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            return exif.getRotationDegrees();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Writes PNG for a .png path, else JPEG. False when the bitmap is unusable or writing fails.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || bitmap.isRecycled() || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Bitmap.CompressFormat format = path.toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 95, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
