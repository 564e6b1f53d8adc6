/*
 * Jackson-mapped prism effect that combines optional background and foreground videos, prism
 * shapes, an effect layer and blend images. Null fields are left out when serialized. Helpers
 * resolve video paths through BlendVideo and test for shapes or videos. They also collect LUT
 * images with their resource directory pointed at the video effects folder.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.media.shader.prism.PrismShape;

import java.util.ArrayList;
import java.util.List;

public class PrismEffect {

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("bgVideo")
    public BlendVideo bgVideo;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("fgVideo")
    public BlendVideo fgVideo;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("prismShape")
    public List<PrismShape> prismShapes;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("effectLayer")
    public ViewEffect viewEffect;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("blendImages")
    public List<BlendImage> blendImages;

    @JsonIgnore
    public boolean hasShapes() {
        return prismShapes != null && prismShapes.size() > 0;
    }

    @JsonIgnore
    public String getBgVideoSDPath() {
        return bgVideo != null ? bgVideo.getVideoSDPath() : null;
    }

    @JsonIgnore
    public String getFgVideoSDPath() {
        return fgVideo != null ? fgVideo.getVideoSDPath() : null;
    }

    /**
     * Null when blendImages is absent; otherwise a fresh list of the TYPE_LUT entries, each of
     * which has resDir overwritten on the shared object.
     */
    @JsonIgnore
    public List<BlendImage> getLutBlendImages() {
        if (blendImages == null) {
            return null;
        }

        List<BlendImage> result = new ArrayList<>(blendImages.size());
        for (BlendImage element : blendImages) {
            if (element.type == BlendImage.TYPE_LUT) {
                element.resDir = RemoteConfigManager.videoEffectsDir;
                result.add(element);
            }
        }

        return result;
    }

    @JsonIgnore
    public boolean isExistVideo() {
        return bgVideo != null || fgVideo != null;
    }

    /**
     * Only the first LUT image's canAdjust flag decides the answer; a missing or empty LUT list
     * gives false.
     */
    @JsonIgnore
    public boolean canAdjustLut() {
        List<BlendImage> lutBlendImages = getLutBlendImages();
        return lutBlendImages != null && lutBlendImages.size() > 0 && lutBlendImages.get(0).canAdjust;
    }
}
