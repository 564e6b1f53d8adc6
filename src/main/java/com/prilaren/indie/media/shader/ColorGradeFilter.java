package com.prilaren.indie.media.shader;

import com.prilaren.indie.media.gl.GlUtil;

/**
 * The base colour grade that runs before a filter or effect LUT is applied.
 */
public class ColorGradeFilter extends BaseShader {

    public ColorGradeFilter() {
        super("base_vs", "color_grade");
    }

    public void draw(int texture) {
        use();
        bindTexture(0, texture, "inputImageTexture", false);
        drawQuad(GlUtil.VERTEX_BUFFER, GlUtil.TEXTURE_BUFFER);
    }
}
