/*
 * Compiles a named fragment shader with the base vertex shader and draws a full quad into whatever
 * target the caller has bound, feeding each stored input texture to its iChannel uniform along
 * with the resolution and the elapsed time. The constructor throws when the program did not build,
 * so an instance always holds a program.
 */
package com.prilaren.indie.media.effect.shader.base;

import android.util.SparseIntArray;

import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.BaseShader;

/**
 * A multi-input effect shader (channels iChannel0..n) drawn into the caller's bound target; its
 * time runs from init.
 */
public class ShaderEffect extends BaseShader {
    private final SparseIntArray inputs = new SparseIntArray();
    private int width, height;
    private long startTime;

    public ShaderEffect(String name) {
        super("base_vs", name);
        if (programId == 0) {
            throw new RuntimeException("shader effect unavailable: " + name);
        }
    }

    public void init() {
        startTime = System.currentTimeMillis();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setInputTexture(int index, int texture) {
        inputs.put(index, texture);
    }

    public void draw() {
        use();
        // Each input binds to the texture unit equal to its index and to the uniform
        // iChannel<index>; for example index 1 uses iChannel1.
        for (int i = 0; i < inputs.size(); i++) {
            bindTexture(inputs.keyAt(i), inputs.valueAt(i), "iChannel" + inputs.keyAt(i), false);
        }
        setVec2("iResolution", width, height);
        // This time does not wrap; it grows from the last init, and counts from 0 of the epoch
        // when init was never called.
        setFloat("iTime", (System.currentTimeMillis() - startTime) / 1000f);
        drawQuad(GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
    }
}
