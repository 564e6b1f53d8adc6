/*
 * Runs the hazy pass into a private frame buffer sized width x height and returns that buffer's
 * texture. The texture is overwritten by the next draw and freed by release.
 */
package com.prilaren.indie.media.shader.adjust;

import android.opengl.GLES20;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.BaseShader;

/**
 * Haze: mixes the frame with its two effect LUT lookups by the haze parameters, into its own
 * frame buffer, and returns that texture.
 */
public class TransformFilter extends BaseShader {
    private final FrameBuffer frameBuffer = new FrameBuffer();
    /**
     * Fallback array uploaded as params whenever draw gets null params; it is sent as a float
     * array, not as a matrix uniform.
     */
    private float[] matrix;

    public TransformFilter() {
        super("base_vs", "hazy");
    }

    public void setMatrix(float[] matrix) {
        this.matrix = matrix;
    }

    public int draw(int texture, int lut1, int lut2, int width, int height, float[] params) {
        frameBuffer.bind(width, height);
        // The viewport is set to the buffer size so the quad fills it; callers must restore their
        // own viewport afterwards.
        GLES20.glViewport(0, 0, width, height);
        use();
        bindTexture(0, texture, "inputImageTexture", false);
        bindTexture(1, lut1, "lutTexture", false);
        bindTexture(2, lut2, "lutTexture2", false);
        setFloats("params", params != null ? params : matrix);
        drawQuad(GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
        frameBuffer.unbind();
        return frameBuffer.getTexture();
    }

    @Override
    public void release() {
        super.release();
        // The program is freed first, then the frame buffer that owns the returned texture.
        frameBuffer.release();
    }
}
