/*
 * Clears the target to transparent, then draws vertexCount vertices as independent triangles from
 * points and texCoords with source-alpha blending, so six vertices make one sprite quad.
 */
package com.prilaren.indie.media.shader;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Star sprites: one textured quad (two triangles) per tracked point, blended over a cleared
 * target.
 */
public class StickerFilter extends BaseShader {

    public StickerFilter() {
        super("sticker_vs", "sticker_fs");
    }

    public void draw(float alphaScale, int texture, FloatBuffer points, FloatBuffer texCoords,
                     int vertexCount, float[] matrix) {
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        use();
        bindTexture(0, texture, "inputImageTexture", false);
        setFloat("alphaScale", alphaScale);
        setMatrix("uMVPMatrix", matrix);
        drawArrays(GLES20.GL_TRIANGLES, points, texCoords, vertexCount);
        // Blending is switched off again so the blend state set above does not carry over into
        // later passes.
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
