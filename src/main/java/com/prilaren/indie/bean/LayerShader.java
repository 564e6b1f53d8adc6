package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Shader drawn over an effect's layer: type 0 filter effect, 3 shader effect, 8 multi-LUT blend.
 */
public class LayerShader {
    @JsonProperty("type")
    public int type;

    @JsonProperty("shaderName")
    public String shaderName;
}
