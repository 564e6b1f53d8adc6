package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.utils.JsonUtils;

/**
 * rating_config.json: the rate shown to builds up to version.
 */
public class RatingConfig {
    @JsonProperty("rate")
    public int rate;

    @JsonProperty("version")
    public int version;

    public String toJsonString() {
        return JsonUtils.toJson(this);
    }
}
