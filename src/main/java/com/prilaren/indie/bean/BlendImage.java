/*
 * Holds one blend layer parsed from effect JSON: image name, blend mode, layer type, opacity, and
 * adjust and crop flags. It also carries runtime fields that Jackson skips: a resource directory,
 * a texture id defaulting to -1 and a BlendFilter. The type constants separate plain blends from
 * single and multi LUT images, and KiraEffect uses TYPE_LUT when it picks LUT layers.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prilaren.indie.media.shader.BlendFilter;

import java.io.File;

public class BlendImage {
    public final static int TYPE_BLEND = 0;
    public final static int TYPE_LUT = 1;
    public final static int TYPE_MULTI_LUT = 2;

    @JsonProperty("imageName")
    public String imageName;

    @JsonProperty("blendMode")
    public int blendMode;

    @JsonProperty("type")
    public int type;

    @JsonProperty("opacity")
    public float opacity = 1f;

    @JsonProperty("canAdjust")
    public boolean canAdjust = true;

    @JsonProperty("crop")
    public boolean crop = false;

    @JsonIgnore
    public File resDir;

    @JsonIgnore
    public int textureId = -1;

    @JsonIgnore
    public BlendFilter blendFilter;

    @JsonIgnore
    public String getImagePath() {
        // Without resDir, imageName is returned unchanged. KiraEffect sets resDir to imagesV2EffectsDir
        // on the LUT images it returns.
        return resDir == null ? imageName : new File(resDir, imageName).getPath();
    }
}
