package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The library music config (assets config/library_musics.json).
 */
public class LibMusicConfig {

    @JsonProperty("libMusicCategories")
    public List<LibMusicCategory> libMusicCategories;
}
