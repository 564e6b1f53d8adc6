/*
 * Describes an animated-text font read from JSON under Jackson property names. It turns fontName
 * into a file path through EffectResourceManager, and turns showImage into either a bundled asset
 * path or a cover URL from the same manager.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.config.EffectResourceManager;

public class AnimTextFont {
    @JsonProperty("id")
    public int id;
    @JsonProperty("fontName")
    public String fontName;
    @JsonProperty("showImage")
    public String showImage;
    @JsonProperty("free")
    public boolean free;

    public String getFontPath() {
        return EffectResourceManager.getInstance().getTextAnimFile(fontName).getPath();
    }

    public String getFontCoverPath() {
        return "file:///android_asset/animtext/font/covers/" + showImage;
    }

    public String getFontCoverUrl() {
        return EffectResourceManager.getInstance().getCoverUrl(showImage);
    }
}
