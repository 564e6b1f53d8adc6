/*
 * Groups LibMusic tracks under a category name parsed from JSON. It returns category_zh when the
 * default locale's language is Chinese and category otherwise, testing java.util.Locale rather
 * than LocaleUtil.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Locale;

public class LibMusicCategory {
    @JsonProperty("list")
    public List<LibMusic> musics;

    @JsonProperty("category")
    public String category;

    @JsonProperty("category_zh")
    public String categoryZh;

    @JsonIgnore
    public String getCategory() {
        String lan = Locale.getDefault().getLanguage();
        if (lan.equals(Locale.CHINESE.getLanguage())) return categoryZh;
        return category;
    }
}
