/*
 * Holds the album picker's settings and carries them between Android components as a Parcelable.
 * The parcel constructor must read the fields in the same order and widths that writeToParcel
 * writes them: the media type as an int, then the booleans as single bytes interleaved with the
 * two int counts. defaults() builds a preset for picking exactly one image or video.
 */
package com.prilaren.album.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AlbumConfig implements Parcelable {
    public MediaType mediaType = MediaType.IMAGE;
    public boolean showCamera;
    public boolean pickOnTap;
    public int maxCount;
    public int minCount;
    public boolean returnAsList;

    public AlbumConfig() {
    }

    protected AlbumConfig(Parcel in) {
        // The stored ordinal is mapped back through values(), so the writer and the reader must
        // see the same MediaType declaration order.
        mediaType = MediaType.values()[in.readInt()];
        showCamera = in.readByte() != 0x00;
        pickOnTap = in.readByte() != 0x00;
        maxCount = in.readInt();
        minCount = in.readInt();
        returnAsList = in.readByte() != 0x00;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the parcel constructor exactly; swapping two writes
        // silently shifts every value read after them.
        dest.writeInt(mediaType.ordinal());
        dest.writeByte((byte) (showCamera ? 0x01 : 0x00));
        dest.writeByte((byte) (pickOnTap ? 0x01 : 0x00));
        dest.writeInt(maxCount);
        dest.writeInt(minCount);
        dest.writeByte((byte) (returnAsList ? 0x01 : 0x00));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AlbumConfig> CREATOR = new Parcelable.Creator<AlbumConfig>() {
        @Override
        public AlbumConfig createFromParcel(Parcel in) {
            return new AlbumConfig(in);
        }

        @Override
        public AlbumConfig[] newArray(int size) {
            return new AlbumConfig[size];
        }
    };

    public static AlbumConfig defaults() {
        AlbumConfig config = new AlbumConfig();
        config.mediaType = MediaType.IMAGE_AND_VIDEO;
        config.pickOnTap = true;
        config.showCamera = false;
        config.maxCount = 1;
        config.minCount = 1;
        config.returnAsList = true; // 默认是多选
        return config;
    }
}
