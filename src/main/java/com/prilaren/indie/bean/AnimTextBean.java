package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

public class AnimTextBean {
    @JsonProperty("id")
    public int id;
    @JsonProperty("free")
    public boolean free;
    @JsonProperty("displayName")
    public String displayName;
    /**
     * Simple name of the AnimateTextView class in media.animtext that plays this animation.
     */
    @JsonProperty("className")
    public String className;
}
