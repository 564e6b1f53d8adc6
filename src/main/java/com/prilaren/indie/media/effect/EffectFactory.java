package com.prilaren.indie.media.effect;

import com.prilaren.indie.media.effect.shader.base.ShaderEffect;
import com.prilaren.indie.media.shader.BaseShader;

/**
 * Builds effects by shader name. A filter effect is made only when its shader is shipped (null
 * otherwise); a shader effect whose program cannot be built throws.
 */
public class EffectFactory {

    public static FilterEffect createFilterEffect(String name) {
        if (name == null || !BaseShader.exists(name)) {
            return null;
        }
        return new FilterEffect(name);
    }

    public static ShaderEffect createShaderEffect(String name) {
        if (name == null) {
            throw new RuntimeException("no shader effect name");
        }
        return new ShaderEffect(name);
    }
}
