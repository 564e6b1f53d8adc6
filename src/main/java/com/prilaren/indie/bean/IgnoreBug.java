package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Remote list of crash-message fragments that CrashHandler swallows (config_cn_v190/ignore_bug.json).
 */
public class IgnoreBug {
    @JsonProperty("bugs")
    public List<String> bugs;
}
