package com.prilaren.indie.media.shader;

import android.opengl.GLES20;

import com.prilaren.indie.media.gl.GlUtil;

import java.nio.FloatBuffer;

/**
 * The final copy of a texture, optionally through a 512x512 lookup table (lutTexture, -1 for a
 * plain copy) mixed in at intensity.
 */
public class OutputFilter extends BaseShader {

    public OutputFilter() {
        super("base_vs", "output");
    }

    public void draw(float[] matrix, FloatBuffer vertexBuffer, FloatBuffer textureBuffer,
                     int texture, int lutTexture, float intensity, boolean clear) {
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        use();
        bindTexture(0, texture, "inputImageTexture", false);
        bindTexture(1, lutTexture, "lutTexture", false);
        setFloat("intensity", lutTexture == -1 ? 0f : intensity);
        setMatrix("uMVPMatrix", matrix != null ? matrix : GlUtil.IDENTITY_MATRIX);
        drawQuad(vertexBuffer != null ? vertexBuffer : GlUtil.VERTEX_BUFFER,
                textureBuffer != null ? textureBuffer : GlUtil.TEXTURE_BUFFER);
    }
}
