/*
 * Sharpens a frame at a strength and passes both matrices through unchanged, so a null matrix
 * skips its upload instead of falling back to the identity.
 */
package com.prilaren.indie.media.shader;

import com.prilaren.indie.media.gl.GlUtil;

/**
 * Unsharp sharpening of a frame at a strength.
 */
public class SharpenFilter extends BaseShader {

    public SharpenFilter() {
        super("base_vs", "sharpen");
    }

    public void draw(int texture, float strength, float[] mvpMatrix, float[] texMatrix) {
        use();
        bindTexture(0, texture, "inputImageTexture", false);
        setFloat("strength", strength);
        setMatrix("uMVPMatrix", mvpMatrix);
        setMatrix("uTexMatrix", texMatrix);
        drawQuad(GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
    }
}
