package com.prilaren.indie.bean;

/**
 * Snapshot of the crop panel taken when it opens, restored by its Cancel.
 */
public class CropSetting {
    public float[] lastVideoVertexMatrix;
    public float[] lastVideoFormatMatrix;
    public float lastRatio;
    public int lastBlurProgress;
    public AnimTextColor lastColor;
    public boolean rotateSelected;
    public boolean verticalFlipSelected;
    public boolean horizontalFlipSelected;
    public int rotation;
    public boolean colorChanged;
    public int blurProgress;
}
