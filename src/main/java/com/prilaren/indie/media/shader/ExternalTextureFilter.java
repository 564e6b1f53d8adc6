package com.prilaren.indie.media.shader;

import com.prilaren.indie.media.gl.GlUtil;

/**
 * Composites an overlay drawn into a SurfaceTexture (external texture, with alpha) over a frame.
 */
public class ExternalTextureFilter extends BaseShader {

    public ExternalTextureFilter() {
        super("base_vs", "overlay_oes");
    }

    public void draw(int texture, int overlayTexture) {
        use();
        bindTexture(0, texture, "inputImageTexture", false);
        bindTexture(1, overlayTexture, "overlayTexture", true);
        drawQuad(GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
    }
}
