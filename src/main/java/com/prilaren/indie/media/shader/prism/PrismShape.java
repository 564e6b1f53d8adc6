package com.prilaren.indie.media.shader.prism;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One shape of a prism effect: the fragment shader (under effects/shader/) that draws it.
 */
public class PrismShape {
    @JsonProperty("shapeName")
    public String shapeName;
}
