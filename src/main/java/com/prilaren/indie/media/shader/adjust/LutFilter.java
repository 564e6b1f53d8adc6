/*
 * Builds one full-screen pass per LayerParams value, each loading the fragment shader named by
 * that constant. Every draw feeds it the frame texture, the target size, seconds since
 * construction and the effect's parameter array.
 */
package com.prilaren.indie.media.shader.adjust;

import com.prilaren.indie.media.gl.GlUtil;
import com.prilaren.indie.media.shader.BaseShader;

/**
 * The layer effects (VHS, VHS2, radial blur, around blur, film): one shader each, driven by the
 * effect's parameter array and a running time.
 */
public class LutFilter extends BaseShader {

    public enum LayerParams {
        /**
         * Each shaderName is the fragment asset under SHADER_DIR, e.g. RADIAL_BLUR reads
         * effects/shader/radial_blur.glsl.
         */
        VHS("vhs"), VHS2("vhs2"), RADIAL_BLUR("radial_blur"), AROUND_BLUR("around_blur"), FILM("film");

        final String shaderName;

        LayerParams(String shaderName) {
            this.shaderName = shaderName;
        }
    }

    private final LayerParams layerParams;
    /**
     * iTime counts from this instance's construction, so a recreated filter restarts its
     * animation; 2500 ms after creation iTime is 2.5.
     */
    private final long startTime = System.currentTimeMillis();

    private LutFilter(LayerParams layerParams) {
        super("base_vs", layerParams.shaderName);
        this.layerParams = layerParams;
    }

    public static LutFilter create(LayerParams layerParams) {
        return new LutFilter(layerParams);
    }

    public LayerParams getLayerParams() {
        return layerParams;
    }

    public void draw(int texture, int width, int height, float[] params) {
        use();
        bindTexture(0, texture, "inputImageTexture", false);
        // Width and height go in as raw floats, with no clamp to at least 1.
        setVec2("iResolution", width, height);
        setFloat("iTime", (System.currentTimeMillis() - startTime) / 1000f);
        setFloats("params", params);
        drawQuad(GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
    }
}
