/*
 * Describes a blend video layer from JSON by file name, blend mode and a static frame time
 * defaulting to -1. The file is resolved under RemoteConfigManager's video effects directory.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.config.RemoteConfigManager;

import java.io.File;

public class BlendVideo {

    @JsonProperty("videoName")
    public String videoName;

    @JsonProperty("blendMode")
    public int blendMode;

    @JsonProperty("staticFrameTime")
    public float staticFrameTime = -1;

    public BlendVideo() {}

    @JsonIgnore
    public String getVideoSDPath() {
        return new File(RemoteConfigManager.getInstance().getVideoEffectsPath(), videoName).getPath();
    }
}
