package com.prilaren.indie.media.shader;

import com.prilaren.indie.media.gl.GlUtil;

/**
 * Gaussian blur of a texture drawn at w x h (the texel size follows the target size).
 */
public class BlurFilter extends BaseShader {

    public BlurFilter() {
        super("base_vs", "blur");
    }

    public void draw(int texture, int width, int height) {
        use();
        bindTexture(0, texture, "inputImageTexture", false);
        setVec2("texelSize", 1f / Math.max(1, width), 1f / Math.max(1, height));
        drawQuad(GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
    }
}
