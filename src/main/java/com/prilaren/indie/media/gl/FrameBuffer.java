package com.prilaren.indie.media.gl;

import android.opengl.GLES20;

/**
 * An off-screen target: a frame buffer object with one RGBA texture, rebuilt when the size
 * changes.
 */
public class FrameBuffer {
    private int frameBufferId = -1;
    private int textureId = -1;
    private int width, height;

    public void bind(int width, int height) {
        if (frameBufferId == -1 || this.width != width || this.height != height) {
            release();
            this.width = width;
            this.height = height;
            textureId = GlUtil.createImageTexture(width, height);
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBufferId = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textureId, 0);
            return;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferId);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getTexture() {
        return textureId;
    }

    public void release() {
        if (frameBufferId != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{frameBufferId}, 0);
            frameBufferId = -1;
        }
        if (textureId != -1) {
            GlUtil.deleteTexture(textureId);
            textureId = -1;
        }
    }
}
