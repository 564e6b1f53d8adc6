package com.prilaren.indie.media.render;

import android.widget.RelativeLayout;

import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.media.shader.adjust.LutFilter;

import java.util.List;

/**
 * What an effect or filter sets on a renderer. EditListPanel applies effects through it.
 */
public interface EffectRenderTarget {

    /**
     * True before a batch of changes for one effect, false after it.
     */
    void setEffectUpdating(boolean updating);

    void setStaticShader(String shaderFile);

    void setShader(String shaderFile, boolean hasAudio, float value);

    void setShaderParams(LutFilter.LayerParams type, float[] params);

    void setMultiLutShader(String shader, String lut1Path, String lut2Path);

    void setHazyParams(float[] params);

    void setGrainParams(float[] params);

    void setVideoEffect(VideoEffect effect);

    /**
     * One still frame of the effect video, at frameUs (-1: its first frame).
     */
    void setVideoEffectFrame(VideoEffect effect, long frameUs);

    void setVideoEffectOpacity(float opacity);

    void setEffectLut(String path);

    void setSecondEffectLut(String path);

    void setEffectLutOpacity(float opacity);

    void setEffectLutIntensity(float intensity);

    void setStarEffect(String starImagePath, boolean isImage);

    /**
     * 1..8
     */
    void setStarTextureFactor(float factor);

    void setStarSize(int size);

    void setStarQuantity(int quantity);

    void setKiraColor(float[] rgb, boolean colour);

    void setKiraAnimated(boolean animated);

    void setKiraQuantity(float quantity);

    void setOverlayView(RelativeLayout overlay, int width, int height);

    void setOverlayAffected(boolean affected);

    void setEffectBlendImages(List<BlendImage> images);

    void setEffectBlendOpacity(float opacity);

    void setPrismEffect(PrismEffect effect, boolean isImage);

    void setPrismOpacity(float opacity);

    void setFilterLut(String path);

    void setFilterIntensity(float intensity);
}
