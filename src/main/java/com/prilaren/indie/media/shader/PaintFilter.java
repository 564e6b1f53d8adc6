package com.prilaren.indie.media.shader;

import java.nio.FloatBuffer;

/**
 * Film grain over a frame; params are the effect's grain values, time animates the noise.
 */
public class PaintFilter extends BaseShader {
    private final long startTime = System.currentTimeMillis();

    public PaintFilter() {
        super("base_vs", "grain");
    }

    public void draw(int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, float[] params) {
        use();
        bindTexture(0, texture, "inputImageTexture", false);
        setFloats("params", params);
        setFloat("iTime", (System.currentTimeMillis() - startTime) / 1000f);
        drawQuad(vertexBuffer, textureBuffer);
    }
}
