/*
 * Describes a kira effect from JSON: an optional rgb colour, a view layer, a list of blend images
 * and effect parameters. getFloatRGB divides the first three ints by 255. getLutBlendImages
 * filters the blend list to LUT layers and points each one at imagesV2EffectsDir, and canAdjustLut
 * builds on that list. The hazy check delegates to EffectParam and backs Effect's hazy lookups.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.config.RemoteConfigManager;

import java.util.ArrayList;
import java.util.List;

public class KiraEffect {
    @JsonProperty("rgb")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public int[] rgb;

    @JsonProperty("effectLayer")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ViewEffect viewEffect;

    @JsonProperty("blendImages")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<BlendImage> blendImages;

    @JsonProperty("effectParam")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public EffectParam effectParam;

    @JsonIgnore
    public float[] getFloatRGB() {
        // A missing or short rgb gives {0, 0, 0} rather than null, and entries past the third are
        // ignored. For example, rgb [255, 128, 0] gives about [1.0, 0.502, 0.0].
        if (rgb == null || rgb.length < 3) return new float[3];
        float[] result = new float[]{rgb[0], rgb[1], rgb[2]};
        result[0] = result[0] / 255f;
        result[1] = result[1] / 255f;
        result[2] = result[2] / 255f;
        return result;
    }

    @JsonIgnore
    public boolean isColour() {
        // True only when rgb is present; an empty or short array still counts as set.
        return rgb != null;
    }

    /**
     * 获取所有的lut滤镜
     */
    @JsonIgnore
    public List<BlendImage> getLutBlendImages() {
        // Returns null without blendImages, and an empty list when none are TYPE_LUT. It sets
        // resDir on the listed BlendImage objects themselves, so their getImagePath resolves under
        // imagesV2EffectsDir afterwards.
        if (blendImages == null)
            return null;
        List<BlendImage> lutBlendImages = new ArrayList<>(blendImages.size());
        for (BlendImage blendImage : blendImages) {
            if (blendImage.type == BlendImage.TYPE_LUT) {
                blendImage.resDir = RemoteConfigManager.imagesV2EffectsDir;
                lutBlendImages.add(blendImage);
            }
        }
        return lutBlendImages;
    }

    @JsonIgnore
    public boolean canAdjustLut() {
        List<BlendImage> lutImages = getLutBlendImages();
        // Only the first LUT image's canAdjust decides. Through getLutBlendImages, this call also
        // sets resDir on every LUT image.
        return !(lutImages == null || lutImages.size() <= 0) && lutImages.get(0).canAdjust;
    }

    @JsonIgnore
    public boolean canAdjust() {
        // Counts every blend image, LUT or not, unlike canAdjustLut.
        return blendImages != null && blendImages.size() > 0;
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
