/*
 * Compiles a vertex and fragment shader pair into one GL program on the current context and gives
 * subclasses helpers to set uniforms, bind textures and draw. The constructor reads both sources,
 * then createProgram compiles each through loadShader and links them, and any failure leaves
 * programId at 0. A subclass draw calls use(), then bindTexture and the set helpers, which share
 * cached uniform locations, then drawQuad or drawArrays. The draw unbinds the program, so use()
 * must come again before the next draw. release deletes the program and empties the location
 * cache.
 */
package com.prilaren.indie.media.shader;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import com.prilaren.utils.EncryptShaderUtil;

import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * A GL program built from two shader assets (assetDir + name + ".glsl", read through
 * EncryptShaderUtil) on the current context. When a source is missing or fails to compile,
 * programId stays 0 and drawing with it leaves the target untouched.
 */
public class BaseShader {
    private static final String TAG = "BaseShader";
    public static final String SHADER_DIR = "effects/shader/";

    /**
     * Holds 0 until construction succeeds and again after release; subclasses and getProgram read
     * it directly.
     */
    protected int programId;
    /**
     * Caches uniform locations by name, including -1 for names the program lacks, so each name is
     * queried from GL only once per program.
     */
    private final HashMap<String, Integer> locations = new HashMap<>();

    public BaseShader(String vertName, String fragName, String assetDir) {
        String vertex = EncryptShaderUtil.instance.readShader(assetDir + vertName + ".glsl");
        String fragment = EncryptShaderUtil.instance.readShader(assetDir + fragName + ".glsl");
        // A missing asset returns before any GL call, so no shader or program objects are created.
        if (vertex == null || fragment == null) {
            Log.e(TAG, "shader not found: " + vertName + " / " + fragName);
            return;
        }
        programId = createProgram(vertex, fragment);
    }

    public BaseShader(String vertName, String fragName) {
        this(vertName, fragName, SHADER_DIR);
    }

    /**
     * Only checks that the asset can be read; it does not compile it, so a true result can still
     * end in a program of 0.
     */
    public static boolean exists(String name) {
        return EncryptShaderUtil.instance.readShader(SHADER_DIR + name + ".glsl") != null;
    }

    public int getProgram() {
        return programId;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A failed stage is deleted here and reported as 0, which createProgram treats as failure.
        if (compiled[0] == 0) {
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        // GL ignores deleting 0, so both stages can be passed even when only one failed.
        if (vertex == 0 || fragment == 0) {
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Shaders deleted while attached stay alive in GL until the program is deleted, so
        // deleting them right after linking frees them with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    /**
     * Queries GL only on the first request for a name; a name absent from the linked program
     * yields -1, which every setter below treats as skip.
     */
    protected int uniform(String name) {
        Integer location = locations.get(name);
        if (location == null) {
            location = GLES20.glGetUniformLocation(programId, name);
            locations.put(name, location);
        }
        return location;
    }

    protected void setFloat(String name, float value) {
        int location = uniform(name);
        if (location >= 0) {
            GLES20.glUniform1f(location, value);
        }
    }

    protected void setFloats(String name, float[] values) {
        int location = uniform(name);
        // Uploads values.length floats as an array uniform; a null or empty array is skipped, so
        // the uniform keeps its previous value.
        if (location >= 0 && values != null && values.length > 0) {
            GLES20.glUniform1fv(location, values.length, values, 0);
        }
    }

    protected void setVec2(String name, float x, float y) {
        int location = uniform(name);
        if (location >= 0) {
            GLES20.glUniform2f(location, x, y);
        }
    }

    protected void setMatrix(String name, float[] matrix) {
        int location = uniform(name);
        // Uploads one 4x4 matrix in column-major order (transpose false); a null matrix leaves the
        // uniform unchanged.
        if (location >= 0 && matrix != null) {
            GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
        }
    }

    /**
     * Binds a 2D texture (or an external one with external) to a unit and names it to the
     * sampler; -1 binds nothing.
     */
    protected void bindTexture(int unit, int texture, String sampler, boolean external) {
        if (texture == -1) {
            return;
        }
        // The sampler uniform receives the unit index, not the texture id, e.g. unit 1 binds
        // GL_TEXTURE1 and sets the sampler to 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, texture);
        int location = uniform(sampler);
        if (location >= 0) {
            GLES20.glUniform1i(location, unit);
        }
    }

    protected void use() {
        GLES20.glUseProgram(programId);
    }

    /**
     * Draws the quad as a triangle strip of four vertices with attributes aPosition and
     * aTexCoord, then unbinds the program.
     */
    protected void drawQuad(FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        drawArrays(GLES20.GL_TRIANGLE_STRIP, vertexBuffer, textureBuffer, 4);
    }

    protected void drawArrays(int mode, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, int count) {
        // Attribute locations are queried on every draw, not cached; each vertex reads two tightly
        // packed floats (stride 0) from the start of its buffer.
        int position = GLES20.glGetAttribLocation(programId, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(programId, "aTexCoord");
        if (position >= 0) {
            // Rewinds the buffer because the Android glVertexAttribPointer overload reads from the
            // buffer's current position.
            vertexBuffer.position(0);
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(position);
        }
        if (texCoord >= 0) {
            textureBuffer.position(0);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(texCoord);
        }
        // Draws count vertices from index 0; for drawQuad that is 4, giving two triangles in the
        // strip.
        GLES20.glDrawArrays(mode, 0, count);
        if (position >= 0) {
            GLES20.glDisableVertexAttribArray(position);
        }
        if (texCoord >= 0) {
            GLES20.glDisableVertexAttribArray(texCoord);
        }
        // Only the 2D binding of the active unit is reset; other units and external bindings stay
        // bound, and the program is unbound so use() is needed before the next draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }

    public void release() {
        // A second call finds programId 0 and only clears the cache again.
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
        locations.clear();
    }
}
