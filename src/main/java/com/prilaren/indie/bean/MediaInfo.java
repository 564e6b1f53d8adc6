/*
 * Holds one media clip's type, path, pixel size, rotation, trim window in microseconds, volume and
 * audio flag, and passes it between Android components as a Parcelable. The trim fields feed the
 * cut-duration and isCut checks. Rotation decides whether width and height swap in the rotated
 * size and ratio getters. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them.
 */
package com.prilaren.indie.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.prilaren.indie.media.MediaType;

public class MediaInfo implements Parcelable {
    public MediaType mediaType;//媒体类型

    public String mediaPath;//媒体路径

    public int width; //原始宽
    public int height; //原始高

    public long startTimeUs;//开始位置 us
    public long endTimeUs;//结束位置 us (要大于开始位置，两者之差就是截取时长)
    public long durationUs;//视频总时长, 单位 us

    public int rotation;//旋转角度（0/90/180/270），如果是IMAGE，为0

    public float volume = 1f;

    public boolean hasAudioTrack;

    public static final long DURATION_US_IMAGE_VIDEO = 5000000;

    /**
     * Length of the trimmed span, e.g. start 2,000,000 and end 8,000,000 give 6,000,000 µs.
     */
    public long getCutDuration() {
        return endTimeUs - startTimeUs;
    }

    /**
     * Aspect ratio as displayed: any rotation other than 0 or 180 swaps the stored sides, so
     * 1920x1080 with rotation 90 gives 1080/1920 = 0.5625.
     */
    public float getSizeRatio() {
        return ((rotation == 0 || rotation == 180) ? width * 1f / height : height * 1f / width);
    }

    public int getRotatedWidth() {
        return (rotation == 0 || rotation == 180) ? width : height;
    }

    public int getRotatedHeight() {
        return (rotation == 0 || rotation == 180) ? height : width;
    }

    /**
     * True when the trimmed span is shorter than the whole clip; a 10,000,000 µs clip trimmed to
     * 2,000,000–8,000,000 has a span of 6,000,000, so this returns true.
     */
    public boolean isCut() {
        return endTimeUs - startTimeUs < durationUs;
    }

    public MediaInfo() {
    }

    /**
     * Field-by-field copy, so changing the trim window or volume on the copy leaves this instance
     * unchanged; mediaType and mediaPath references are shared.
     */
    public MediaInfo instanceCopy() {
        MediaInfo copy = new MediaInfo();
        copy.mediaType = this.mediaType;
        copy.mediaPath = this.mediaPath;
        copy.width = this.width;
        copy.height = this.height;
        copy.startTimeUs = this.startTimeUs;
        copy.endTimeUs = this.endTimeUs;
        copy.durationUs = this.durationUs;
        copy.rotation = this.rotation;
        copy.volume = this.volume;
        copy.hasAudioTrack = this.hasAudioTrack;
        return copy;
    }

    public MediaInfo(Parcel in) {
        int tmpMediaType = in.readInt();
        // -1 marks a null type and other values are enum ordinals, so reordering the MediaType
        // constants changes what parceled data decodes to.
        this.mediaType = tmpMediaType == -1 ? null : MediaType.values()[tmpMediaType];
        this.mediaPath = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.startTimeUs = in.readLong();
        this.endTimeUs = in.readLong();
        this.durationUs = in.readLong();
        this.rotation = in.readInt();
        this.volume = in.readFloat();
        this.hasAudioTrack = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mediaType == null ? -1 : this.mediaType.ordinal());
        dest.writeString(this.mediaPath);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeLong(this.startTimeUs);
        dest.writeLong(this.endTimeUs);
        dest.writeLong(this.durationUs);
        dest.writeInt(this.rotation);
        dest.writeFloat(this.volume);
        dest.writeInt(this.hasAudioTrack ? 1 : 0);
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel source) {
            return new MediaInfo(source);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };
}
