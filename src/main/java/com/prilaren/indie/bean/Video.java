package com.prilaren.indie.bean;

/**
 * One recorded clip: its file and its length in microseconds.
 */
public class Video {
    private String path;
    private long duration;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
