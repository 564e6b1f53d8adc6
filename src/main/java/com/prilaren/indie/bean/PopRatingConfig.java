package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * pop_rating_config.json: the codes that pop the rating dialog, for builds up to version.
 */
public class PopRatingConfig {
    @JsonProperty("rate")
    public int rate;

    @JsonProperty("version")
    public int version;

    @JsonProperty("popList")
    public List<Integer> popList;
}
