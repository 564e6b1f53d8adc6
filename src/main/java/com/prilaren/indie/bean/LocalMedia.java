package com.prilaren.indie.bean;

/**
 * A media file found in the device's gallery.
 */
public class LocalMedia {
    public String path;

    public LocalMedia(String path) {
        this.path = path;
    }
}
