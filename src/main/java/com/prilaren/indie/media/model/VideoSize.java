package com.prilaren.indie.media.model;

/**
 * Size of the decoded frame as drawn (rotation applied).
 */
public class VideoSize {
    public int width;
    public int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
