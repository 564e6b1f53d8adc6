/*
 * Holds one visual effect read from JSON: up to four decor images, a list of blend and LUT images,
 * effect parameters, a layer name and shader, a flag and a font list. Jackson fills the fields
 * from their @JsonProperty keys and leaves out nulls on write, while the ignored getters stay out
 * of the JSON. The decor getters scale one decor image from the shared effects directory to a
 * view's size. The blend-image getters split the list by type and point each entry at that
 * directory. The boolean helpers tell callers what content the effect carries before they ask for
 * it.
 */
package com.prilaren.indie.bean;

import android.graphics.Bitmap;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.config.RemoteConfigManager;
import com.prilaren.utils.EncryptShaderUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewEffect {
    /**
     * Resolved once when the class loads, so every instance finds its images in the same
     * directory; it is marked ignored so JSON never sets it.
     */
    @JsonIgnore
    private static File res_dir = RemoteConfigManager.imagesV2EffectsDir;

    // decors
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("topDecor")
    public ImageDecor topDecor;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("bottomDecor")
    public ImageDecor bottomDecor;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("fullScreenDecor")
    public ImageDecor fullScreenDecor;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("leftDecor")
    public ImageDecor leftDecor;

    // blendImages
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("blendImages")
    public List<BlendImage> blendImages;

    // param
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("effectParam")
    public EffectParam effectParam;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("layerName")
    public String layerName;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("layerShader")
    public LayerShader layerShader;

    /**
     * Primitive with no NON_NULL rule, so it is always written, and a missing key leaves it false.
     */
    @JsonProperty("beAffected")
    public boolean beAffected;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("fonts")
    public List<String> fonts;


    /**
     * Trimming means a name made only of spaces counts as no name.
     */
    @JsonIgnore
    public boolean haveViewName() {
        return layerName != null && layerName.trim().length() > 0;
    }

    @JsonIgnore
    public boolean haveEffectView() {
        // Only a decor or a named layer counts; blend images, parameters and fonts do not make
        // this true.
        return topDecor != null || bottomDecor != null || fullScreenDecor != null || leftDecor != null || haveViewName();
    }

    /**
     * Returns null when there is no top decor or either view size is not positive. Otherwise the
     * image keeps the view width and takes a height of width divided by the decor's size ratio,
     * truncated toward zero: width 1080 with ratio 2.0 gives 1080x540.
     */
    @JsonIgnore
    public Bitmap getTopDecor(int viewWidth, int viewHeight) {
        if (topDecor == null) return null;
        if (viewWidth <= 0 || viewHeight <= 0) return null;

        float imgHRatio = topDecor.getSizeRatio();
        int outH = (int) (viewWidth / imgHRatio);
        // A negative ratio gives a negative height and returns null here instead of asking for an
        // impossible bitmap.
        if (viewWidth <= 0 || outH <= 0) return null;

        // imageName is resolved relative to the shared effects directory, not as an absolute path.
        File imageFile = new File(res_dir, topDecor.imageName);
        return EncryptShaderUtil.instance.getImageFromFullPath(imageFile.getPath(), viewWidth, outH);
    }

    /**
     * Uses the same width-driven sizing as the top decor.
     */
    @JsonIgnore
    public Bitmap getBottomDecor(int viewWidth, int viewHeight) {
        if (bottomDecor == null) return null;
        if (viewWidth <= 0 || viewHeight <= 0) return null;

        float imgHRatio = bottomDecor.getSizeRatio();
        int outH = (int) (viewWidth / imgHRatio);
        if (viewWidth <= 0 || outH <= 0) return null;

        File imageFile = new File(res_dir, bottomDecor.imageName);
        return EncryptShaderUtil.instance.getImageFromFullPath(imageFile.getPath(), viewWidth, outH);
    }

    /**
     * Uses the same width-driven sizing as the top decor, even though this decor covers the full
     * screen.
     */
    @JsonIgnore
    public Bitmap getFullScreenDecor(int viewWidth, int viewHeight) {
        if (fullScreenDecor == null) return null;
        if (viewWidth <= 0 || viewHeight <= 0) return null;

        float imgHRatio = fullScreenDecor.getSizeRatio();
        int outH = (int) (viewWidth / imgHRatio);
        if (viewWidth <= 0 || outH <= 0) return null;

        File imageFile = new File(res_dir, fullScreenDecor.imageName);
        return EncryptShaderUtil.instance.getImageFromFullPath(imageFile.getPath(), viewWidth, outH);
    }

    /**
     * Keeps the view height and derives the width as height times ratio, so 1920 with ratio 0.25
     * gives 480x1920. A width that truncates below 1 returns null.
     */
    @JsonIgnore
    public Bitmap getLeftDecor(int viewWidth, int viewHeight) {
        if (leftDecor == null) return null;
        if (viewWidth <= 0 || viewHeight <= 0) return null;

        float imgHRatio = leftDecor.getSizeRatio();
        int outW = (int) (viewHeight * imgHRatio);
        if (outW <= 0 || viewHeight <= 0) return null;

        File imageFile = new File(res_dir, leftDecor.imageName);
        return EncryptShaderUtil.instance.getImageFromFullPath(imageFile.getPath(), outW, viewHeight);
    }

    /**
     * Returns a new list of only TYPE_BLEND entries in their original order. It returns null when
     * blendImages is null and an empty list when no entry matches. The entries are the same
     * objects, so setting resDir here also changes them inside blendImages.
     */
    @JsonIgnore
    public List<BlendImage> getEffectBlendImages() {
        if (blendImages == null) return null;
        List<BlendImage> effectBlendImages = new ArrayList<>(blendImages.size());
        BlendImage b;
        for (BlendImage blendImage : blendImages) {
            if (blendImage.type == BlendImage.TYPE_BLEND) {
                b = blendImage;
                b.resDir = res_dir;
                effectBlendImages.add(b);
            }
        }
        return effectBlendImages;
    }

    /**
     * Same filtering and resDir update as the blend getter, keeping only TYPE_LUT entries.
     */
    @JsonIgnore
    public List<BlendImage> getLutBlendImages() {
        if (blendImages == null) return null;
        List<BlendImage> lutBlendImages = new ArrayList<>(blendImages.size());
        BlendImage b;
        for (BlendImage blendImage : blendImages) {
            if (blendImage.type == BlendImage.TYPE_LUT) {
                b = blendImage;
                b.resDir = res_dir;
                lutBlendImages.add(b);
            }
        }
        return lutBlendImages;
    }

    /**
     * Same filtering and resDir update, keeping only TYPE_MULTI_LUT entries.
     */
    @JsonIgnore
    public List<BlendImage> getMultiLutBlendImages() {
        if (blendImages == null) return null;
        List<BlendImage> multiLutBlendImages = new ArrayList<>(blendImages.size());
        BlendImage b;
        for (BlendImage blendImage : blendImages) {
            if (blendImage.type == BlendImage.TYPE_MULTI_LUT) {
                b = blendImage;
                b.resDir = res_dir;
                multiLutBlendImages.add(b);
            }
        }
        return multiLutBlendImages;
    }

    @JsonIgnore
    public boolean effectCanAdjust() {
        // True for any non-empty list, whatever the entry types or canAdjust flags.
        return blendImages != null && blendImages.size() > 0;
    }

    /**
     * True as soon as one LUT or multi-LUT entry exists, ignoring canAdjust.
     */
    @JsonIgnore
    public boolean hasAdjustLutBlendImages() {
        if (blendImages == null) return false;
        for (BlendImage blendImage : blendImages) {
            if (blendImage.type == BlendImage.TYPE_LUT || blendImage.type == BlendImage.TYPE_MULTI_LUT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a TYPE_LUT entry with canAdjust set; multi-LUT entries never count here.
     */
    @JsonIgnore
    public boolean hasCanAdjustLutBlendImages() {
        if (blendImages == null) return false;
        for (BlendImage blendImage : blendImages) {
            if (blendImage.type == BlendImage.TYPE_LUT && blendImage.canAdjust) return true;
        }
        return false;
    }

    /**
     * True when at least one plain blend entry exists, ignoring canAdjust.
     */
    @JsonIgnore
    public boolean hasNotLutBlendImages() {
        if (blendImages == null) return false;
        for (BlendImage blendImage : blendImages) {
            if (blendImage.type == BlendImage.TYPE_BLEND) return true;
        }
        return false;
    }

    /**
     * Needs a TYPE_BLEND entry that also has canAdjust set.
     */
    @JsonIgnore
    public boolean hasAdjustBlendImages() {
        if (blendImages == null) return false;
        for (BlendImage blendImage : blendImages) {
            if (blendImage.type == BlendImage.TYPE_BLEND && blendImage.canAdjust) return true;
        }
        return false;
    }

    @JsonIgnore
    public boolean hasEffectParam(){
        // A null effectParam counts as having no parameters.
        return effectParam != null && effectParam.hasEffectParam();
    }

    @JsonIgnore
    public boolean hasPrequelParam(){
        return effectParam != null && effectParam.hasPrequelParams();
    }
}
