/*
 * Models one effect entry deserialized from JSON: an id, a type code, localized names and tags, a
 * cover image, and optional sub-objects for the prism, view layer, star, video, sticker, kira and
 * prequel families. The type constant decides which sub-object isCanAdjust consults. The
 * hazy-parameter methods ignore the type and take the first of star, kira or prequel that carries
 * hazy values. Cover lookups use RemoteConfigManager.coversDir for a local file or
 * EffectResourceManager for a URL. Fields marked JsonIgnore hold runtime state only.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.config.RemoteConfigManager;

import java.io.File;
import java.util.Locale;

public class Effect {
    public final static int TYPE_EFFECT = 0;
    public final static int TYPE_STAR = 1;
    public final static int TYPE_VIDEO = 2;
    public final static int TYPE_IEFFECT = 3;
    public final static int TYPE_IMG = 4;
    public final static int TYPE_STICKER = 5;
    public final static int TYPE_KIRA = 6;
    public final static int TYPE_PRISM = 7;
    public final static int TYPE_MULTI_LUT = 8;
    public final static int TYPE_MASHUP_S_V = 9;
    public final static int TYPE_PREQUEL = 10;

    @JsonProperty("id")
    public int id;

    @JsonProperty("fileName")
    public String fileName;

    /**
     * The default -1 matches no TYPE_ constant, so isCanAdjust returns false for an entry whose
     * JSON omits type.
     */
    @JsonProperty("type")
    public int type = -1;

    @JsonProperty("displayName")
    public String displayName;

    @JsonProperty("displayName_zh")
    public String displayNameZh;

    @JsonProperty("tag")
    public String tag;

    @JsonProperty("tag_zh")
    public String tagZh;

    @JsonProperty("showImage")
    public String showImage;

    @JsonProperty("prismEffect")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public PrismEffect prismEffect;

    /**
     * The JSON key is effectLayer while the field is viewEffect; KiraEffect maps the same key the
     * same way.
     */
    @JsonProperty("effectLayer")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ViewEffect viewEffect;

    @JsonProperty("starEffect")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public StarEffect starEffect;

    @JsonProperty("videoEffect")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public VideoEffect videoEffect;

    @JsonProperty("stickerEffect")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public StickerEffect stickerEffect;

    @JsonProperty("kiraEffect")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public KiraEffect kiraEffect;

    /**
     * Unlike the other sub-effects, this field lacks the NON_NULL inclusion rule.
     */
    @JsonProperty("prequelEffect")
    public PrequelEffect prequelEffect;

    @JsonProperty("free")
    public boolean free;

    @JsonIgnore
    public boolean newPublish;

    @JsonIgnore
    public String colorString = "#50000000";

    @JsonIgnore
    public boolean returnItem;

    @JsonIgnore
    public String getDisplayName() {
        // Any locale whose language is zh gets the Chinese field, whatever the region; every other
        // language gets displayName. If displayName_zh was missing from the JSON, a Chinese locale
        // gets null rather than the English name.
        String lan = Locale.getDefault().getLanguage();
        if (lan.equals(Locale.CHINESE.getLanguage())) return displayNameZh;
        return displayName;
    }

    @JsonIgnore
    public String getTag() {
        // Uses the same language test as getDisplayName; a missing tag_zh yields null for Chinese
        // locales.
        String lan = Locale.getDefault().getLanguage();
        if (lan.equals(Locale.CHINESE.getLanguage())) return tagZh;
        return tag;
    }

    @JsonIgnore
    public boolean isCoverExistSD() {
        // Checks only the copy in coversDir; a null showImage makes the File constructor throw
        // NullPointerException.
        return new File(RemoteConfigManager.coversDir, showImage).exists();
    }

    @JsonIgnore
    public String getSDCoverPath() {
        // Returns the path even when the file is absent, so callers check isCoverExistSD first
        // when existence matters.
        return new File(RemoteConfigManager.coversDir, showImage).getPath();
    }

    @JsonIgnore
    public String getCoverUrl() {
        return EffectResourceManager.getInstance().getCoverUrl(showImage);
    }

    @JsonIgnore
    public boolean isCanAdjust() {
        // Each branch needs both the matching type and a non-null sub-effect, and video, image and
        // sticker also ask the sub-effect itself. For example, TYPE_VIDEO whose videoEffect
        // reports effectIsCanAdjust false gives false, while TYPE_MASHUP_S_V with any videoEffect
        // gives true. TYPE_EFFECT, TYPE_IEFFECT, TYPE_MULTI_LUT and TYPE_PREQUEL always give
        // false.
        if (type == Effect.TYPE_STAR && starEffect != null) {
            return true;
        } else if (type == Effect.TYPE_VIDEO && videoEffect != null && videoEffect.effectIsCanAdjust()) {
            return true;
        } else if (type == Effect.TYPE_IMG && viewEffect != null && viewEffect.effectCanAdjust()) {
            return true;
        } else if (type == Effect.TYPE_STICKER && stickerEffect != null && stickerEffect.hasLutBlendImages()) {
            return true;
        } else if (type == Effect.TYPE_KIRA && kiraEffect != null) {
            return true;
        } else if (type == Effect.TYPE_PRISM && prismEffect != null) {
            return true;
        } else if (type == Effect.TYPE_MASHUP_S_V && videoEffect != null) {
            return true;
        } else {
            return false;
        }
    }

    @JsonIgnore
    public boolean hasHazyParams() {
        // Checks star, then kira, then prequel, whatever the type. getHazyParams keeps the
        // same order, so both agree on which source wins when several have hazy params.
        if (starEffect != null && starEffect.hasHazyParam()) {
            return true;
        } else if (kiraEffect != null && kiraEffect.hasHazyParam()) {
            return true;
        } else return prequelEffect != null && prequelEffect.hasHazyParam();
    }

    @JsonIgnore
    public float[] getHazyParams(float scale) {
        // Returns null when no source has hazy values, so callers check hasHazyParams or handle
        // null. The scale multiplies each value: [0.5, 2] with scale 2 gives [1.0, 4.0].
        if (starEffect != null && starEffect.hasHazyParam()) {
            return starEffect.effectParam.getHazyParams(scale);
        } else if (kiraEffect != null && kiraEffect.hasHazyParam()) {
            return kiraEffect.effectParam.getHazyParams(scale);
        } else if (prequelEffect != null && prequelEffect.hasHazyParam()) {
            return prequelEffect.effectParam.getHazyParams(scale);
        }
        return null;
    }
}
