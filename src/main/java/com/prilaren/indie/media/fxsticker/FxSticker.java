package com.prilaren.indie.media.fxsticker;

import java.util.List;

/**
 * A sticker played as a frame sequence. Ratios are parts of the container size; -1 is unset.
 * Frames before completeFrameIndex play once, the rest loop. duration is in seconds.
 */
public class FxSticker {
    public int texId;
    public float duration;
    public List<String> framePaths;
    public int completeFrameIndex;

    public float ratioContainer = -1;
    public float ratioSticker = -1;
    public float ratioWidth = -1;
    public float ratioHeight = -1;
    public float ratioLeft = -1;
    public float ratioTop = -1;
    public float ratioRight = -1;
    public float ratioBottom = -1;

    public float opacity = 1f;
    public boolean fullScreen;
}
