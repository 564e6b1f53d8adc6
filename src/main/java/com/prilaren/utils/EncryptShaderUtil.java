package com.prilaren.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Reads the app's effect resources. The resources shipped with this build are plain files, so
 * nothing is decoded here.
 */
public final class EncryptShaderUtil {

    public static final EncryptShaderUtil instance = new EncryptShaderUtil();

    private Context context;

    private EncryptShaderUtil() {
    }

    public void init(Context context, boolean fromAssets) {
        this.context = context;
    }

    /** A plain video needs no decoding: true while the file is there. */
    public boolean decryptFile(String path) {
        return new java.io.File(path).isFile();
    }

    /** The image at path, scaled to width x height; null when it cannot be read. */
    public Bitmap getImageFromFullPath(String path, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The text of a shader asset (shipped plain); null when the asset is not there. */
    public String readShader(String assetPath) {
        Context ctx = context != null ? context : AppContext.context;
        if (ctx == null) {
            return null;
        }
        try (java.io.InputStream in = ctx.getAssets().open(assetPath)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), "UTF-8");
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
