package com.prilaren.indie.media.shader;

import com.prilaren.indie.media.gl.GlUtil;

import java.nio.FloatBuffer;

/**
 * Draws an external (OES) texture, camera or decoded video, with a vertex matrix, the
 * SurfaceTexture's texture matrix and the given texture coordinates.
 */
public class CameraTextureFilter extends BaseShader {

    public CameraTextureFilter() {
        super("camera_vs", "camera_fs");
    }

    public void draw(int texture, float[] mvpMatrix, float[] texMatrix, FloatBuffer textureBuffer) {
        use();
        bindTexture(0, texture, "inputImageTexture", true);
        setMatrix("uMVPMatrix", mvpMatrix != null ? mvpMatrix : GlUtil.IDENTITY_MATRIX);
        setMatrix("uTexMatrix", texMatrix != null ? texMatrix : GlUtil.IDENTITY_MATRIX);
        drawQuad(GlUtil.VERTEX_BUFFER, textureBuffer != null ? textureBuffer : GlUtil.TEXTURE_BUFFER);
    }
}
