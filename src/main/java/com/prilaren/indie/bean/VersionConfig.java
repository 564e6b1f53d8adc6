/*
 * Jackson-mapped set of integer version numbers, one per kind of resource, such as image, video,
 * shader, sticker, star and prism effects, trending lists, new groups, price, rate, sort order and
 * filters. Each field is read from the JSON key of the same name and stays 0 when that key is
 * missing.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VersionConfig {

    @JsonProperty("imageEffectVersion")
    public int imageEffectVersion;

    @JsonProperty("videoEffectVersion")
    public int videoEffectVersion;

    @JsonProperty("shaderEffectVersion")
    public int shaderEffectVersion;

    @JsonProperty("stickerEffectVersion")
    public int stickerEffectVersion;

    @JsonProperty("kiraEffectVersion")
    public int kiraEffectVersion;

    @JsonProperty("prequelEffectVersion")
    public int prequelEffectVersion;

    @JsonProperty("prismEffectVersion")
    public int prismEffectVersion;

    @JsonProperty("starEffectVersion")
    public int starEffectVersion;

    @JsonProperty("trendingFilterEditVersion")
    public int trendingFilterEditVersion;

    @JsonProperty("trendingFilterMainVersion")
    public int trendingFilterMainVersion;

    @JsonProperty("newGroupsVersion")
    public int newGroupsVersion;

    @JsonProperty("priceVersion")
    public int priceVersion;

    @JsonProperty("rateVersion")
    public int rateVersion;

    @JsonProperty("trendingEffectVersion")
    public int trendingEffectVersion;

    @JsonProperty("effectsSortVersion")
    public int effectsSortVersion;

    @JsonProperty("filterVersion")
    public int filterVersion;
}
