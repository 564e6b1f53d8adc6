/*
 * Jackson-mapped star effect: an optional EffectParam, blend images and a star image file name,
 * all resolved under RemoteConfigManager.imagesV2EffectsDir. The blend images are split into a LUT
 * list and a non-LUT list. canAdjustLut builds the LUT list and reads the flag of its first entry.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.config.RemoteConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StarEffect {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("effectParam")
    public EffectParam effectParam;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("blendImages")
    public List<BlendImage> blendImages;

    @JsonProperty("starImage")
    public String starImage;

    /**
     * Joins the star image name onto the effects directory; a null starImage makes the File
     * constructor throw NullPointerException.
     */
    @JsonIgnore
    public String getStarSDPath() {
        return new File(RemoteConfigManager.imagesV2EffectsDir, starImage).getPath();
    }

    @JsonIgnore
    public boolean canAdjustLut() {
        List<BlendImage> lutBlendImages = getLutBlendImages();
        return lutBlendImages != null && lutBlendImages.size() > 0 && lutBlendImages.get(0).canAdjust;
    }

    /**
     * Complement of getLutBlendImages: null when blendImages is absent, else every entry that is
     * not TYPE_LUT, with resDir set on each returned object.
     */
    @JsonIgnore
    public List<BlendImage> getNotLutBlendImages() {
        if (blendImages == null) {
            return null;
        }

        List<BlendImage> result = new ArrayList<>(blendImages.size());
        for (BlendImage element : blendImages) {
            if (element.type != BlendImage.TYPE_LUT) {
                element.resDir = RemoteConfigManager.imagesV2EffectsDir;
                result.add(element);
            }
        }

        return result;
    }

    /**
     * The inverse filter of getNotLutBlendImages; between them, the two lists cover every blend
     * image.
     */
    @JsonIgnore
    public List<BlendImage> getLutBlendImages() {
        if (blendImages == null) {
            return null;
        }

        List<BlendImage> result = new ArrayList<>(blendImages.size());
        for (BlendImage element : blendImages) {
            if (element.type == BlendImage.TYPE_LUT) {
                element.resDir = RemoteConfigManager.imagesV2EffectsDir;
                result.add(element);
            }
        }

        return result;
    }

    @JsonIgnore
    public boolean hasEffectParam() {
        return effectParam != null && effectParam.hasEffectParam();
    }

    @JsonIgnore
    public boolean hasHazyParam() {
        return effectParam != null && effectParam.hazyParams != null;
    }
}
