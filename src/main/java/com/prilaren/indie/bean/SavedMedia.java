/*
 * Carries one saved photo or video between screens as a Parcelable: writeToParcel writes the video
 * flag, both paths and the size, and the Parcel constructor reached through CREATOR reads them
 * back in exactly that order, so the two must change together. The public fields and setters fill
 * it before it is parcelled.
 */
package com.prilaren.indie.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A saved photo or video handed to the save screen: the file without and the file with the
 * watermark (the same path when they do not differ), and its size.
 */
public class SavedMedia implements Parcelable {
    public boolean isVideo;
    public String noWatermarkMedia;
    public String hasWatermarkMedia;
    public int width;
    public int height;

    public SavedMedia() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; any mismatch would shift every
     * later value read.
     */
    protected SavedMedia(Parcel in) {
        isVideo = in.readByte() != 0;
        noWatermarkMedia = in.readString();
        hasWatermarkMedia = in.readString();
        width = in.readInt();
        height = in.readInt();
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public void setNoWatermarkMedia(String noWatermarkMedia) {
        this.noWatermarkMedia = noWatermarkMedia;
    }

    public void setHasWatermarkMedia(String hasWatermarkMedia) {
        this.hasWatermarkMedia = hasWatermarkMedia;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as one byte, 1 for a video and 0 otherwise, and any non-zero byte
        // reads back as true.
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeString(noWatermarkMedia);
        dest.writeString(hasWatermarkMedia);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SavedMedia> CREATOR = new Creator<SavedMedia>() {
        @Override
        public SavedMedia createFromParcel(Parcel in) {
            return new SavedMedia(in);
        }

        @Override
        public SavedMedia[] newArray(int size) {
            return new SavedMedia[size];
        }
    };
}
