/*
 * Holds optional float lists for several post effects (VHS, VHS2, blur, hazy, radial blur, film,
 * grain, around blur) read from JSON; the has-methods treat a null list as that effect being
 * absent. Each getter copies its list into a new float array. All but the two VHS getters multiply
 * every value by a scale factor, which their no-argument overloads fix at 1. Star, kira and
 * prequel effects hold an instance, and Effect reads hazy values through it.
 */
package com.prilaren.indie.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class EffectParam {
    @JsonProperty("VHSParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> VHSParams;

    @JsonProperty("VHS2Params")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> VHS2Params;

    @JsonProperty("blurParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> blurParams;

    @JsonProperty("hazyParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> hazyParams;

    @JsonProperty("radialBlurParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> radialBlurParams;

    @JsonProperty("filmParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> filmParams;

    @JsonProperty("grainParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> grainParams;

    @JsonProperty("aroundBlurParams")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public List<Float> aroundBlurParams;

    @JsonIgnore
    public boolean hasEffectParam() {
        return VHSParams != null || VHS2Params != null || hazyParams != null || radialBlurParams != null
                || filmParams != null || grainParams != null || aroundBlurParams != null;
    }

    @JsonIgnore
    public boolean hasPrequelParams() {
        return VHSParams != null || VHS2Params != null || radialBlurParams != null
                || filmParams != null || aroundBlurParams != null;
    }

    @JsonIgnore
    public float[] getVHSParams() {
        // Copies the values without scaling. A null list returns null, an empty list returns an
        // empty array, and a null element throws NullPointerException when unboxed.
        if (VHSParams == null) return null;
        float[] effectParams = new float[VHSParams.size()];
        for (int i = 0; i < VHSParams.size(); i++) {
            effectParams[i] = VHSParams.get(i);
        }
        return effectParams;
    }

    @JsonIgnore
    public float[] getVHS2Params() {
        // Same unscaled copy as getVHSParams, over VHS2Params.
        if (VHS2Params == null) return null;
        float[] effectParams = new float[VHS2Params.size()];
        for (int i = 0; i < VHS2Params.size(); i++) {
            effectParams[i] = VHS2Params.get(i);
        }
        return effectParams;
    }

    @JsonIgnore
    public float[] getHazyParams() {
        return getHazyParams(1f);
    }

    @JsonIgnore
    public float[] getHazyParams(float scale) {
        // Each element is unboxed and multiplied: hazyParams [0.2, 1.0, 3.0] with scale 0.5 gives
        // [0.1, 0.5, 1.5]. A null element throws NullPointerException on unboxing.
        if (hazyParams == null) return null;
        float[] effectParams = new float[hazyParams.size()];
        int index = 0;
        for (Float z : hazyParams) {
            effectParams[index] = z * scale;
            index++;
        }
        return effectParams;
    }

    @JsonIgnore
    public float[] getRadialBlurParams() {
        return getRadialBlurParams(1f);
    }

    @JsonIgnore
    public float[] getRadialBlurParams(float scale) {
        // Same scaled copy as getHazyParams, over radialBlurParams; a null list returns null.
        if (radialBlurParams == null) return null;
        float[] effectParams = new float[radialBlurParams.size()];
        int index = 0;
        for (Float z : radialBlurParams) {
            effectParams[index] = z * scale;
            index++;
        }
        return effectParams;
    }

    @JsonIgnore
    public float[] getFilmParams() {
        return getFilmParams(1f);
    }

    @JsonIgnore
    public float[] getFilmParams(float scale) {
        if (filmParams == null) return null;
        float[] effectParams = new float[filmParams.size()];
        int index = 0;
        for (Float z : filmParams) {
            effectParams[index] = z * scale;
            index++;
        }
        return effectParams;
    }

    @JsonIgnore
    public float[] getGrainParams() {
        return getGrainParams(1f);
    }

    @JsonIgnore
    public float[] getGrainParams(float scale) {
        if (grainParams == null) return null;
        float[] effectParams = new float[grainParams.size()];
        int index = 0;
        for (Float z : grainParams) {
            effectParams[index] = z * scale;
            index++;
        }
        return effectParams;
    }

    @JsonIgnore
    public float[] getAroundBlurParams() {
        return getAroundBlurParams(1f);
    }

    @JsonIgnore
    public float[] getAroundBlurParams(float scale) {
        if (aroundBlurParams == null) return null;
        float[] effectParams = new float[aroundBlurParams.size()];
        int index = 0;
        for (Float z : aroundBlurParams) {
            effectParams[index] = z * scale;
            index++;
        }
        return effectParams;
    }

    @JsonIgnore
    public float[] getBlurParams() {
        return getBlurParams(1f);
    }

    @JsonIgnore
    public float[] getBlurParams(float scale) {
        // Same scaled copy, over blurParams, the one list that neither has-method checks.
        if (blurParams == null) return null;
        float[] effectParams = new float[blurParams.size()];
        int index = 0;
        for (Float z : blurParams) {
            effectParams[index] = z * scale;
            index++;
        }
        return effectParams;
    }
}
