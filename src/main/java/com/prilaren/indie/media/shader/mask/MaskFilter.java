/*
 * Runs two passes per frame. The kira_mask pass draws the frame into maskBuffer at the mask size,
 * then the kira_blend pass reads the frame and that mask and writes outputBuffer at the full size,
 * whose texture is returned. init must run on the GL thread before draw, because draw casts and
 * uses both passes. setSize, addStroke and setStrength only change fields read by the next draw.
 * release frees both programs and buffers, after which init is needed again.
 */
package com.prilaren.indie.media.shader.mask;

import android.opengl.GLES20;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.BaseShader;

/**
 * Kira sparkle: bright spots of the frame, found at the mask size (half the output), are
 * tinted with the stroke colour and added back at a strength.
 */
public class MaskFilter {
    private BaseShader highlight;
    private BaseShader composite;
    private final FrameBuffer maskBuffer = new FrameBuffer();
    private final FrameBuffer outputBuffer = new FrameBuffer();
    /**
     * Starts at 1x1 so a draw before setSize still binds a non-empty mask buffer; setSize clamps
     * to at least 1 for the same reason.
     */
    private int maskWidth = 1, maskHeight = 1;
    private float strength = 1f;
    private float[] color = {1f, 1f, 1f};
    private boolean tinted;

    public void init() {
        highlight = new Pass("kira_mask");
        composite = new Pass("kira_blend");
    }

    public void setSize(int width, int height) {
        maskWidth = Math.max(1, width);
        maskHeight = Math.max(1, height);
    }

    /**
     * values are the sparkle colour as 0..255 (or 0..1) RGB; colour tints the sparkle with it,
     * otherwise it stays white.
     */
    public void addStroke(float[] values, boolean colour) {
        tinted = colour;
        // Null or short values keep the previous colour, but tinted is still updated.
        if (values != null && values.length >= 3) {
            // If any channel exceeds 1, all three are read as 0..255, e.g. {255, 128, 0} becomes
            // {1, 0.502, 0}, while {0.5, 1, 0} is kept as is.
            float scale = values[0] > 1f || values[1] > 1f || values[2] > 1f ? 255f : 1f;
            color = new float[]{values[0] / scale, values[1] / scale, values[2] / scale};
        }
    }

    public void setStrength(float strength) {
        this.strength = strength;
    }

    public int draw(int width, int height, int texture) {
        maskBuffer.bind(maskWidth, maskHeight);
        // The viewport matches the smaller mask buffer so the full-screen quad fills it exactly.
        GLES20.glViewport(0, 0, maskWidth, maskHeight);
        ((Pass) highlight).drawMask(texture);
        maskBuffer.unbind();

        // The composite samples the mask as a texture, so the mask size need not match width x
        // height.
        outputBuffer.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        ((Pass) composite).drawComposite(texture, maskBuffer.getTexture(),
                tinted ? color : new float[]{1f, 1f, 1f}, strength);
        outputBuffer.unbind();
        return outputBuffer.getTexture();
    }

    public void release() {
        if (highlight != null) {
            highlight.release();
            highlight = null;
        }
        if (composite != null) {
            composite.release();
            composite = null;
        }
        maskBuffer.release();
        outputBuffer.release();
    }

    private static class Pass extends BaseShader {
        Pass(String fragName) {
            super("base_vs", fragName);
        }

        void drawMask(int texture) {
            use();
            bindTexture(0, texture, "inputImageTexture", false);
            drawQuad(GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
        }

        void drawComposite(int texture, int mask, float[] color, float strength) {
            use();
            bindTexture(0, texture, "inputImageTexture", false);
            bindTexture(1, mask, "maskTexture", false);
            // color is a vec3 uniform with no BaseShader setter, so it is set here through the
            // cached location.
            int location = uniform("color");
            if (location >= 0) {
                GLES20.glUniform3f(location, color[0], color[1], color[2]);
            }
            setFloat("strength", strength);
            drawQuad(GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
        }
    }
}
