/*
 * Describes one gallery item by its file path, duration, MIME type and pixel size. It can be
 * passed between screens as a Parcelable, which writes and reads the five fields in one fixed
 * order.
 */
package com.prilaren.album.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image or video from MediaStore. Duration is in milliseconds, 0 for images.
 */
public class GalleryMedia implements Parcelable {
    private String path;
    private int duration;
    private String mimeType;
    private int width;
    private int height;

    public GalleryMedia(String path, int duration, String mimeType, int width, int height) {
        this.path = path;
        this.duration = duration;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    /**
     * Fields are read in the order writeToParcel wrote them; changing one side alone shifts every
     * later field.
     */
    protected GalleryMedia(Parcel in) {
        path = in.readString();
        duration = in.readInt();
        mimeType = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * A null MIME type counts as not a video; for example "video/mp4" gives true and "image/png"
     * false.
     */
    public boolean isVideo() {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public int getDuration() {
        return duration;
    }

    /**
     * What Glide loads: the file path.
     */
    public Object getSource() {
        // The path string itself is returned as the load source.
        return path;
    }

    /**
     * The order here (path, duration, mimeType, width, height) must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(duration);
        dest.writeString(mimeType);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    /**
     * Android finds the unparceling factory by this exact public static name.
     */
    public static final Creator<GalleryMedia> CREATOR = new Creator<GalleryMedia>() {
        @Override
        public GalleryMedia createFromParcel(Parcel in) {
            return new GalleryMedia(in);
        }

        @Override
        public GalleryMedia[] newArray(int size) {
            return new GalleryMedia[size];
        }
    };
}
