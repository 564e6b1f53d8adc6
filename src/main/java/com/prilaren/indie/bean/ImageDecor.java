package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A decor image of a view effect, with the width over height of the image.
 */
public class ImageDecor {
    @JsonProperty("imageName")
    public String imageName;

    @JsonProperty("sizeRatio")
    public float sizeRatio = 1f;

    @JsonIgnore
    public float getSizeRatio() {
        return sizeRatio;
    }
}
