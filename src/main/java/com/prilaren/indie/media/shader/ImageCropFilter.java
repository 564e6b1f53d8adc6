package com.prilaren.indie.media.shader;

import com.prilaren.indie.media.gl.GlUtil;

import java.nio.FloatBuffer;

/**
 * Redraws a 2D texture through the given texture coordinates (a crop); null arguments take the
 * identity matrix and the full-screen quad.
 */
public class ImageCropFilter extends BaseShader {

    public ImageCropFilter() {
        super("base_vs", "base_fs");
    }

    public void draw(int texture, float[] matrix, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        use();
        bindTexture(0, texture, "inputImageTexture", false);
        setMatrix("uMVPMatrix", matrix != null ? matrix : GlUtil.IDENTITY_MATRIX);
        drawQuad(vertexBuffer != null ? vertexBuffer : GlUtil.VERTEX_BUFFER,
                textureBuffer != null ? textureBuffer : GlUtil.TEXTURE_BUFFER);
    }
}
