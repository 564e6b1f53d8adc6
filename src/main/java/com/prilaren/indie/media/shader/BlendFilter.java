package com.prilaren.indie.media.shader;

import com.prilaren.indie.media.gl.GlUtil;

/**
 * Blends a layer over a base with one of the blend modes (blend_<mode> shader) at an opacity.
 */
public class BlendFilter extends BaseShader {
    private final int blendMode;

    public BlendFilter(int blendMode) {
        super("base_vs", "blend_" + blendMode);
        this.blendMode = blendMode;
    }

    public int getBlendMode() {
        return blendMode;
    }

    public void draw(int base, int layer, float opacity) {
        use();
        bindTexture(0, base, "inputImageTexture", false);
        bindTexture(1, layer, "inputImageTexture2", false);
        setFloat("opacity", opacity);
        drawQuad(GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
    }
}
