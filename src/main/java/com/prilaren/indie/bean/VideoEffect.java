/*
 * Jackson-mapped video effect: a video file name resolved under the video effects path, plus
 * optional effect parameters, an effect layer, blend images, a layer shader and blend settings.
 * Null object fields are omitted on serialization. Helpers check whether the video exists on disk
 * and whether intensity can be adjusted. They also sort blend images into LUT, multi-LUT and plain
 * blend, setting resDir on the returned LUT images.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.config.RemoteConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoEffect {

    //视频名称
    @JsonProperty("fileName")
    public String fileName;

    @JsonProperty("crop")
    public boolean crop = true;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("effectParam")
    public EffectParam effectParam;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("effectLayer")
    public ViewEffect viewEffect;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("blendImages")
    public List<BlendImage> blendImages;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("layerShader")
    public LayerShader layerShader;

    @JsonProperty("blendMode")
    public int blendMode;

    // 混合图混合的透明度
    @JsonProperty("opacity")
    public float opacity = 1.0f;

    //是否可以调强度
    @JsonProperty("canAdjust")
    public boolean canAdjust = true;

    // 静帧时间
    @JsonProperty("staticFrameTime")
    public float staticFrameTime = -1;

    /**
     * Builds the path without checking for the file; isExist tests whether it is on disk.
     */
    @JsonIgnore
    public String getVideoSDPath() {
        return new File(RemoteConfigManager.getInstance().getVideoEffectsPath(), fileName).getPath();
    }

    @JsonIgnore
    public boolean isExist() {
        return new File(RemoteConfigManager.getInstance().getVideoEffectsPath(), fileName).exists();
    }

    @JsonProperty
    public boolean effectIsCanAdjust() {
        return canAdjust || (blendImages != null && blendImages.size() > 0);
    }

    /**
     * Counts both TYPE_LUT and TYPE_MULTI_LUT, while getLutBlendImages keeps only TYPE_LUT, so
     * this can be true while that list is empty.
     */
    @JsonIgnore
    public boolean hasAdjustLutBlendImages() {
        if (blendImages == null) {
            return false;
        }
        for (BlendImage blendImage : blendImages) {
            if (blendImage.type == BlendImage.TYPE_LUT || blendImage.type == BlendImage.TYPE_MULTI_LUT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only for TYPE_BLEND; an image of any other type does not count.
     */
    @JsonIgnore
    public boolean hasNotLutBlendImages() {
        if (blendImages == null) {
            return false;
        }
        for (BlendImage element : blendImages) {
            if (element.type == BlendImage.TYPE_BLEND) {
                return true;
            }
        }
        return false;
    }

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
    public boolean hasEffectParam() {
        return effectParam != null && effectParam.hasEffectParam();
    }

    /**
     * Like getLutBlendImages but keeps only TYPE_MULTI_LUT entries, also setting resDir on each
     * returned object.
     */
    @JsonIgnore
    public List<BlendImage> getMultiLutBlendImages() {
        if (blendImages == null) {
            return null;
        }

        List<BlendImage> result = new ArrayList<>(blendImages.size());
        for (BlendImage element : blendImages) {
            if (element.type == BlendImage.TYPE_MULTI_LUT) {
                element.resDir = RemoteConfigManager.videoEffectsDir;
                result.add(element);
            }
        }

        return result;
    }
}
