/*
 * Wraps a vertex and fragment shader pair as a one-pass effect: draw renders the input texture
 * through the program into this effect's own frame buffer and returns that frame buffer's texture,
 * so effects can be chained. The program is built on the first draw when init was not called, so
 * use it on a GL thread. Subclasses hook onSizeChanged and onPrepareDraw to set their own uniforms
 * before each draw.
 */
package com.prilaren.indie.media.effect;

import android.opengl.GLES20;

import com.prilaren.indie.media.gl.FrameBuffer;
import com.prilaren.indie.media.shader.BaseShader;

import java.nio.FloatBuffer;

/**
 * A named one-pass effect shader (effects/shader/<name>.glsl) drawn into its own frame buffer.
 * Its time runs from init; with loop it wraps every LOOP_SECONDS, otherwise it stops there.
 */
public class FilterEffect {
    private static final float LOOP_SECONDS = 10f;

    private final String vertexName;
    private final String fragmentName;
    private Program program;
    private final FrameBuffer frameBuffer = new FrameBuffer();
    protected int width, height;
    private boolean loop = true;
    /**
     * Wall-clock milliseconds at init; getTime counts from here.
     */
    private long startTime;
    protected float intensity = 1f;

    public FilterEffect(String name) {
        this("base_vs", name);
    }

    public FilterEffect(String vertexName, String fragmentName) {
        this.vertexName = vertexName;
        this.fragmentName = fragmentName;
    }

    public void init() {
        program = new Program(vertexName, fragmentName);
        startTime = System.currentTimeMillis();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        onSizeChanged(width, height);
    }

    public void onSizeChanged(int width, int height) {
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public int getProgram() {
        // 0 before init or after release, so setFloat then has no program to act on.
        return program == null ? 0 : program.getProgram();
    }

    public void setFloat(int location, float value) {
        // A negative location, as glGetUniformLocation gives for a missing uniform, is ignored.
        if (location < 0) {
            return;
        }
        // glUniform1f sets the program in use, hence glUseProgram first.
        GLES20.glUseProgram(getProgram());
        GLES20.glUniform1f(location, value);
    }

    public void onPrepareDraw() {
    }

    protected float getTime() {
        float time = (System.currentTimeMillis() - startTime) / 1000f;
        // For example 23.5 s after init gives 3.5 with loop and 10 without.
        return loop ? time % LOOP_SECONDS : Math.min(time, LOOP_SECONDS);
    }

    public int draw(int texture, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Builds the program on first use when init was not called.
        if (program == null) {
            init();
        }
        // Renders at width × height, so setSize must come first; the returned texture is the frame
        // buffer's, not the input.
        frameBuffer.bind(width, height);
        GLES20.glViewport(0, 0, width, height);
        onPrepareDraw();
        program.draw(texture, width, height, getTime(), intensity, vertexBuffer, textureBuffer);
        frameBuffer.unbind();
        return frameBuffer.getTexture();
    }

    public void release() {
        if (program != null) {
            program.release();
            program = null;
        }
        frameBuffer.release();
    }

    private static class Program extends BaseShader {
        Program(String vertexName, String fragmentName) {
            super(vertexName, fragmentName);
        }

        void draw(int texture, int width, int height, float time, float intensity,
                  FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
            use();
            bindTexture(0, texture, "inputImageTexture", false);
            setVec2("iResolution", width, height);
            setFloat("iTime", time);
            setFloat("intensity", intensity);
            drawQuad(vertexBuffer, textureBuffer);
        }
    }
}
