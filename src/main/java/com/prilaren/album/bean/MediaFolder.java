/*
 * Groups gallery media items under one folder with its id, name, path and cover, and passes the
 * whole group across components as a Parcelable. The media list starts empty, and getMedias and
 * addMedia recreate it if it is null, so callers can read or append without checking. The parcel
 * constructor reads the fields in exactly the order writeToParcel writes them, and the list goes
 * through GalleryMedia.CREATOR as a typed list.
 */
package com.prilaren.album.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MediaFolder implements Parcelable {
    private int id; // 文件夹id
    private String name; // 文件夹文件名
    private String path; // 文件夹路径
    private String coverPath; // 封面图片的地址
    private int mediaCount; // 媒体文件数目
    private List<GalleryMedia> medias = new ArrayList<>(); // 媒体文件列表

    public MediaFolder() {
    }

    protected MediaFolder(Parcel in) {
        id = in.readInt();
        name = in.readString();
        path = in.readString();
        coverPath = in.readString();
        mediaCount = in.readInt();
        // createTypedArrayList reads the length-prefixed list that writeTypedList emits and can
        // return null for a list written as null, which is why the list accessors check for null.
        medias = in.createTypedArrayList(GalleryMedia.CREATOR);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public List<GalleryMedia> getMedias() {
        if (medias == null) {
            // The capacity of 1 only sizes the new empty list; it still grows as items are added.
            this.medias = new ArrayList<>(1);
        }
        return medias;
    }

    public void addMedia(GalleryMedia media) {
        if (medias == null) {
            medias = new ArrayList<>();
        }
        medias.add(media);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(coverPath);
        dest.writeInt(mediaCount);
        // Each item is written through its own writeToParcel, so GalleryMedia's CREATOR must read
        // back the same layout.
        dest.writeTypedList(medias);
    }

    public static final Creator<MediaFolder> CREATOR = new Creator<MediaFolder>() {
        @Override
        public MediaFolder createFromParcel(Parcel in) {
            return new MediaFolder(in);
        }

        @Override
        public MediaFolder[] newArray(int size) {
            return new MediaFolder[size];
        }
    };
}
