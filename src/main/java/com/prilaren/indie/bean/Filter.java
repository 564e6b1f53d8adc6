/*
 * Models a filter entry from JSON: an id, localized name and tag, cover image and LUT image name.
 * Display text is chosen by the default locale's language. File paths resolve under
 * RemoteConfigManager's coversDir and filtersV2Dir. Cover access matches Effect: a local existence
 * check, a local path, or a URL from EffectResourceManager.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.config.EffectResourceManager;
import com.prilaren.indie.config.RemoteConfigManager;

import java.io.File;
import java.util.Locale;

public class Filter {
    @JsonProperty("id")
    public int id;

    @JsonProperty("showName")
    public String showName;

    @JsonProperty("showName_zh")
    public String showNameZh;

    @JsonProperty("tag")
    public String tag;

    @JsonProperty("tag_zh")
    public String tagZh;

    @JsonProperty("showImage")
    public String showImage;

    @JsonProperty("lutImage")
    public String lutImage;

    @JsonProperty("free")
    public boolean free;

    @JsonProperty("newPublish")
    public boolean newPublish;

    /**
     * Unlike Effect's field, colorString has no default here, so it stays null until set.
     */
    @JsonIgnore
    public String colorString;

    @JsonIgnore
    public boolean returnItem;

    @JsonIgnore
    public String getShowName() {
        // Chinese-language locales get showName_zh, which is null if the JSON omitted it; other
        // languages get showName.
        String lan = Locale.getDefault().getLanguage();
        if (lan.equals(Locale.CHINESE.getLanguage())) return showNameZh;
        return showName;
    }

    @JsonIgnore
    public String getTag() {
        String lan = Locale.getDefault().getLanguage();
        if (lan.equals(Locale.CHINESE.getLanguage())) return tagZh;
        return tag;
    }

    @JsonIgnore
    public boolean isCoverExistSD() {
        return new File(RemoteConfigManager.coversDir, showImage).exists();
    }

    @JsonIgnore
    public String getSDCoverPath() {
        return new File(RemoteConfigManager.coversDir, showImage).getPath();
    }

    @JsonIgnore
    public String getCoverUrl() {
        return EffectResourceManager.getInstance().getCoverUrl(showImage);
    }

    @JsonIgnore
    public String getLutImageSDPath() {
        return new File(RemoteConfigManager.filtersV2Dir, lutImage).getPath();
    }
}
