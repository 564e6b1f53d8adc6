/*
 * Describes a frame-by-frame sticker animation read from JSON: numbered PNG frames in a folder
 * under the effects directory, a play duration, opacity and a placement box in a reference
 * container's pixel space. generateFxSticker turns these into an FxSticker. It converts the frame
 * range into file paths and each size and margin into a fraction of the container. Margins left at
 * -1 pass through as -1 instead of a fraction. LUT blend images resolve against the same effects
 * directory.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.indie.media.fxsticker.FxSticker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickerEffect {
    // 叠化混合图
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("blendImages")
    public List<BlendImage> blendImages;

    @JsonProperty("srcDir")
    public String srcDir;

    @JsonProperty("imagesPrefix")
    public String imagesPrefix;

    @JsonProperty("startNum")
    public int startNum;

    @JsonProperty("endNum")
    public int endNum;

    /**
     * Frame number at which the animation counts as complete; getCompleteFrameIndex turns it into
     * a zero-based list index.
     */
    @JsonProperty("completeFrameNum")
    public int completeFrameNum;

    @JsonProperty("opacity")
    public float opacity = 1f;

    @JsonProperty("duration")
    public float duration;

    @JsonProperty("fullScreen")
    public boolean fullScreen;

    /**
     * Pixel size of the reference box that the ratio getters divide width, height and margins by.
     */
    @JsonProperty("containerWidth")
    public int containerWidth = -1;

    @JsonProperty("containerHeight")
    public int containerHeight = -1;

    @JsonProperty("width")
    public int width = -1;

    @JsonProperty("height")
    public int height = -1;

    /**
     * -1 means the margin is unset; the ratio getters return -1 for it instead of dividing.
     */
    @JsonProperty("marginLeft")
    public int marginLeft = -1;

    @JsonProperty("marginTop")
    public int marginTop = -1;

    @JsonProperty("marginRight")
    public int marginRight = -1;

    @JsonProperty("marginBottom")
    public int marginBottom = -1;

    /**
     * Builds one path per frame from startNum to endNum inclusive, e.g. srcDir "a", prefix "f" and
     * frames 1 to 3 give .../a/f1.png, .../a/f2.png and .../a/f3.png. An endNum below startNum
     * yields an empty list.
     */
    @JsonIgnore
    public List<String> getStickerFrames() {
        List<String> stickerFrames = new ArrayList<>();
        for (int frameIndex = startNum; frameIndex <= endNum; frameIndex++) {
            String filePath = RemoteConfigManager.imagesV2EffectsDir.getPath() + "/" + srcDir + "/" + imagesPrefix + frameIndex + ".png";
            stickerFrames.add(filePath);
        }
        return stickerFrames;
    }

    /**
     * Same frame range as getStickerFrames, but bare file names without the directory.
     */
    @JsonIgnore
    public List<String> getStickerFrameNames() {
        List<String> frameNameList = new ArrayList<>();
        for (int frameIndex = startNum; frameIndex <= endNum; frameIndex++) {
            String frameName = imagesPrefix + frameIndex + ".png";
            frameNameList.add(frameName);
        }
        return frameNameList;
    }

    /**
     * Stops at the first TYPE_LUT image without building a list or touching resDir.
     */
    @JsonIgnore
    public boolean hasLutBlendImages() {
        if (blendImages == null) {
            return false;
        }
        for (BlendImage element : blendImages) {
            if (element.type == BlendImage.TYPE_LUT) {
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
        File effectsDir = RemoteConfigManager.imagesV2EffectsDir;

        List<BlendImage> result = new ArrayList<>(blendImages.size());
        for (BlendImage element : blendImages) {
            if (element.type == BlendImage.TYPE_LUT) {
                element.resDir = effectsDir;
                result.add(element);
            }
        }

        return result;
    }

    /**
     * Offset of completeFrameNum within the frame list; with startNum 5 and completeFrameNum 12,
     * the index is 7.
     */
    @JsonIgnore
    public int getCompleteFrameIndex() {
        return completeFrameNum - startNum;
    }

    @JsonIgnore
    public float getRatioContainer() {
        return containerWidth * 1.0f / containerHeight;
    }

    @JsonIgnore
    public float getRatioSticker() {
        return width * 1.0f / height;
    }

    /**
     * Sticker width as a fraction of the container width, e.g. 300 of 1080 gives about 0.278.
     */
    @JsonIgnore
    public float getStickerRatioWidth() {
        return width * 1.0f / containerWidth;
    }

    @JsonIgnore
    public float getStickerRatioHeight() {
        return height * 1.0f / containerHeight;
    }

    /**
     * A margin of 540 in a 1080-wide container gives 0.5; an unset margin returns -1 unchanged.
     */
    @JsonIgnore
    public float getStickerRatioLeft() {
        return marginLeft == -1 ? -1 : marginLeft * 1.0f / containerWidth;
    }

    @JsonIgnore
    public float getStickerRatioTop() {
        return marginTop == -1 ? -1 : marginTop * 1.0f / containerHeight;
    }

    @JsonIgnore
    public float getStickerRatioRight() {
        return marginRight == -1 ? -1 : marginRight * 1.0f / containerWidth;
    }

    @JsonIgnore
    public float getStickerRatioBottom() {
        return marginBottom == -1 ? -1 : marginBottom * 1.0f / containerHeight;
    }

    /**
     * Copies the timing and style fields and fills in the derived frame paths, completion index
     * and ratios; texId is passed through as given.
     */
    @JsonIgnore
    public FxSticker generateFxSticker(int texId) {
        FxSticker fxSticker = new FxSticker();
        fxSticker.texId = texId;
        fxSticker.duration = duration;

        fxSticker.framePaths = getStickerFrames();
        fxSticker.completeFrameIndex = getCompleteFrameIndex();

        fxSticker.ratioContainer = getRatioContainer();
        fxSticker.ratioSticker = getRatioSticker();

        fxSticker.ratioWidth = getStickerRatioWidth();
        fxSticker.ratioHeight = getStickerRatioHeight();
        fxSticker.ratioLeft = getStickerRatioLeft();
        fxSticker.ratioTop = getStickerRatioTop();
        fxSticker.ratioRight = getStickerRatioRight();
        fxSticker.ratioBottom = getStickerRatioBottom();

        fxSticker.opacity = opacity;
        fxSticker.fullScreen = fullScreen;

        return fxSticker;
    }
}
