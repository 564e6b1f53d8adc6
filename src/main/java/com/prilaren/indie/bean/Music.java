/*
 * Carries a music pick through a Parcel: writeToParcel writes the nine fields, and the Parcel
 * constructor reads them back in the same order. CREATOR is the factory Android calls to rebuild
 * it.
 */
package com.prilaren.indie.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Music added to a video: a library track (libMusicCategory/libMusicName set) or a device file.
 * Times are in microseconds; starTimeUs is where the track is cut, startInVideoUs where it starts
 * in the video.
 */
public class Music implements Parcelable {

    public String path;
    public boolean free;
    public String libMusicCategory;
    public String libMusicName;
    public long durationUs;
    public long starTimeUs;
    public long durationInVideo;
    public long startInVideoUs;
    /**
     * Full volume unless changed.
     */
    public float volume = 1f;

    public Music() {
    }

    /**
     * Reads must match writeToParcel field for field in type and order, or every later value is
     * misread.
     */
    protected Music(Parcel in) {
        path = in.readString();
        // The boolean travels as one byte, 1 for true.
        free = in.readByte() != 0;
        libMusicCategory = in.readString();
        libMusicName = in.readString();
        durationUs = in.readLong();
        starTimeUs = in.readLong();
        durationInVideo = in.readLong();
        startInVideoUs = in.readLong();
        volume = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeByte((byte) (free ? 1 : 0));
        dest.writeString(libMusicCategory);
        dest.writeString(libMusicName);
        dest.writeLong(durationUs);
        dest.writeLong(starTimeUs);
        dest.writeLong(durationInVideo);
        dest.writeLong(startInVideoUs);
        dest.writeFloat(volume);
    }

    @Override
    public int describeContents() {
        // No file descriptors among the contents.
        return 0;
    }

    /**
     * Android unparcels through this static field, so it must keep this name and stay public.
     */
    public static final Creator<Music> CREATOR = new Creator<Music>() {
        @Override
        public Music createFromParcel(Parcel in) {
            return new Music(in);
        }

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }
    };
}
