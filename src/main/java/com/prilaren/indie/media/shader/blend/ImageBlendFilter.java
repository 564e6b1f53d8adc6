/*
 * Draws the named fragment shader with the frame on unit 0 and two more textures on units 1 and 2
 * into a private frame buffer, then returns that buffer's texture. The next draw overwrites the
 * texture, and release frees it.
 */
package com.prilaren.indie.media.shader.blend;

import android.opengl.GLES20;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.BaseShader;

/**
 * A named effect shader that mixes the frame with two images (multi-LUT effects), into its own
 * frame buffer; returns that texture.
 */
public class ImageBlendFilter extends BaseShader {
    private final FrameBuffer frameBuffer = new FrameBuffer();

    public ImageBlendFilter(String fragmentShaderName) {
        super("base_vs", fragmentShaderName);
    }

    public int draw(int texture, int textureA, int textureB, float strength, int width, int height) {
        frameBuffer.bind(width, height);
        // The viewport must match the buffer so the quad covers it; it stays set after return.
        GLES20.glViewport(0, 0, width, height);
        use();
        bindTexture(0, texture, "inputImageTexture", false);
        bindTexture(1, textureA, "inputImageTexture2", false);
        // Passing -1 for either extra texture binds nothing, so that unit keeps whatever texture
        // was bound last.
        bindTexture(2, textureB, "inputImageTexture3", false);
        setFloat("strength", strength);
        drawQuad(GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
        frameBuffer.unbind();
        return frameBuffer.getTexture();
    }

    @Override
    public void release() {
        super.release();
        frameBuffer.release();
    }
}
