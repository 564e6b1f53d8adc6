/*
 * Renders one full-viewport quad with a program built from the "prism_vs" vertex shader and a
 * fragment shader named by the caller, both loaded from "effects/shader/". Each draw clears the
 * target to transparent black, binds the shared quad position and texture-coordinate buffers, and
 * optionally sets iResolution and an input texture on unit 0. It then draws the quad, unbinds
 * everything and logs any GL error. setResolution should run before draw whenever the fragment
 * shader declares iResolution.
 */
package com.prilaren.indie.media.shader.prism;

import static android.opengl.GLES20.*;

import android.util.Log;

import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.BaseShader;

import java.nio.FloatBuffer;

public class ShapeFilter extends BaseShader {
    /**
     * Field initializers run after BaseShader's constructor returns, so programId is already built
     * here; the lookups need a current GL context on this thread, and a name the shader lacks
     * yields -1.
     */
    private int positionLocation = glGetAttribLocation(programId, "aPosition");
    private int texCoordLocation = glGetAttribLocation(programId, "aTexCoord");
    private int textureLocation = glGetUniformLocation(programId, "inputImageTexture");
    private int resolutionLocation = glGetUniformLocation(programId, "iResolution");

    private int width, height;
    private float[] resolution;
    private FloatBuffer resolutionBuffer;

    public ShapeFilter(final String fragName) {
        this("prism_vs", fragName);
    }

    private ShapeFilter(final String vertName, final String fragName) {
        super(vertName, fragName, "effects/shader/");
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;

        resolution = new float[]{width, height};
        resolutionBuffer = FloatBuffer.wrap(resolution);
    }

    public void draw(final int textureIn) {
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        glClear(GL_COLOR_BUFFER_BIT);

        glUseProgram(programId);

        glVertexAttribPointer(positionLocation, 2, GL_FLOAT, false, 0, GlUtil.VERTEX_BUFFER);
        glEnableVertexAttribArray(positionLocation);

        glVertexAttribPointer(texCoordLocation, 2, GL_FLOAT, false, 0, GlUtil.TEXTURE_BUFFER);
        glEnableVertexAttribArray(texCoordLocation);

        // resolutionBuffer is set only by setResolution, which is why that call must precede
        // drawing for shaders that use iResolution.
        if (resolutionLocation != -1) {
            glUniform2fv(resolutionLocation, 1, resolutionBuffer);
        }

        // Passing -1 skips texture binding, for fragment shaders that generate their image without
        // an input.
        if (textureIn != -1) {
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, textureIn);
            glUniform1i(textureLocation, 0);
        }

        // Four vertices as a triangle strip give two triangles covering the quad.
        glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);

        glDisableVertexAttribArray(positionLocation);
        glDisableVertexAttribArray(texCoordLocation);

        glBindTexture(GL_TEXTURE_2D, 0);
        glUseProgram(0);

        // glGetError returns a single pending flag, so one check can leave other errors queued.
        int err = glGetError();
        if (err != 0) {
            Log.e("ShapeFilter", "onDraw: " + err);
        }
    }
}
