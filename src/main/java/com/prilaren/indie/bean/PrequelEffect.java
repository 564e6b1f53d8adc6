/*
 * Jackson-mapped prequel effect: an optional EffectParam plus blend images, with helpers that pick
 * out LUT images and report whether parameters are present. The LUT images get their resource
 * directory from a value captured once at class load.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.config.RemoteConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrequelEffect {

    @JsonProperty("effectParam")
    public EffectParam effectParam;

    /**
     * Read once when the class initializes, so a later change to
     * RemoteConfigManager.imagesV2EffectsDir is not seen here.
     */
    @JsonIgnore
    private static File res_dir = RemoteConfigManager.imagesV2EffectsDir;

    @JsonProperty("blendImages")
    public List<BlendImage> blendImages;

    /**
     * Returns null when blendImages is absent, otherwise a new list of the TYPE_LUT entries; as a
     * side effect, resDir is set on those same objects.
     */
    @JsonIgnore
    public List<BlendImage> getLutBlendImages() {
        if (blendImages == null) {
            return null;
        }

        List<BlendImage> result = new ArrayList<>(blendImages.size());
        for (BlendImage element : blendImages) {
            if (element.type == BlendImage.TYPE_LUT) {
                element.resDir = res_dir;
                result.add(element);
            }
        }

        return result;
    }

    @JsonIgnore
    public boolean canAdjust() {
        return effectParam != null && effectParam.hazyParams != null;
    }

    @JsonIgnore
    public boolean hasEffectParam() {
        if (effectParam != null && effectParam.hasEffectParam()) {
            return true;
        }
        return false;
    }

    @JsonIgnore
    public boolean hasHazyParam() {
        return effectParam != null && effectParam.hazyParams != null;
    }
}
