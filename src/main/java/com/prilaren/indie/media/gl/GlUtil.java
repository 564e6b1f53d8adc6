package com.prilaren.indie.media.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Shared GL helpers: the full-screen quad (triangle strip), matrices, textures and read-back.
 */
public class GlUtil {

    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    public static final FloatBuffer VERTEX_BUFFER = toFloatBuffer(VERTICES);
    public static final FloatBuffer TEXTURE_BUFFER = toFloatBuffer(TEX_COORDS);

    public static final float[] IDENTITY_MATRIX = identityMatrix();
    public static final float[] FLIP_Y_MATRIX = identityMatrix();
    /** Texture matrix of decoded effect video: its crop lives in the texture coordinates. */
    public static final float[] SCALED_MATRIX = identityMatrix();

    static {
        Matrix.scaleM(FLIP_Y_MATRIX, 0, 1f, -1f, 1f);
    }

    public static float[] identityMatrix() {
        float[] m = new float[16];
        Matrix.setIdentityM(m, 0);
        return m;
    }

    public static FloatBuffer toFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * An external (OES) texture, as SurfaceTexture needs.
     */
    public static int createTexture() {
        return createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    private static int createTexture(int target) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindTexture(target, 0);
        return ids[0];
    }

    /**
     * An empty RGBA 2D texture of the given size.
     */
    public static int createImageTexture(int width, int height) {
        int id = createTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return id;
    }

    /**
     * A 2D texture holding the bitmap; -1 when there is none.
     */
    public static int createImageTexture(Bitmap bitmap) {
        if (bitmap == null) {
            return -1;
        }
        int id = createTexture(GLES20.GL_TEXTURE_2D);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return id;
    }

    public static void deleteTexture(int texture) {
        if (texture == -1) {
            return;
        }
        GLES20.glDeleteTextures(1, new int[]{texture}, 0);
    }

    /**
     * Texture coordinates cut by the given fractions, half on each side: 0.25 across keeps the
     * middle 75% of the width.
     */
    public static FloatBuffer createCropBuffer(float cropX, float cropY) {
        float x = cropX / 2f;
        float y = cropY / 2f;
        return toFloatBuffer(new float[]{x, y, 1f - x, y, x, 1f - y, 1f - x, 1f - y});
    }

    /**
     * Texture coordinates that show an image of imgW x imgH covering an output of outW x outH
     * without stretching (centre crop).
     */
    public static FloatBuffer createAspectBuffer(int outW, int outH, int imgW, int imgH) {
        if (outW <= 0 || outH <= 0 || imgW <= 0 || imgH <= 0) {
            return TEXTURE_BUFFER;
        }
        float outAspect = outW * 1f / outH;
        float imgAspect = imgW * 1f / imgH;
        if (imgAspect > outAspect) {
            return createCropBuffer(1f - outAspect / imgAspect, 0f);
        }
        return createCropBuffer(0f, 1f - imgAspect / outAspect);
    }

    /**
     * Reads the bound frame buffer; rows come bottom-up from GL, so the bitmap is flipped.
     */
    public static Bitmap captureBitmap(int width, int height) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        int rowBytes = width * 4;
        byte[] row = new byte[rowBytes];
        byte[] flipped = new byte[width * height * 4];
        for (int y = 0; y < height; y++) {
            buffer.position(y * rowBytes);
            buffer.get(row);
            System.arraycopy(row, 0, flipped, (height - 1 - y) * rowBytes, rowBytes);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(flipped));
        return bitmap;
    }
}
