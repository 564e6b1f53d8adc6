package com.prilaren.indie.jni;

/**
 * One sound of an AudioMixer. Times are in microseconds: beginTime is where it starts in the
 * video, srcBeginTime where it starts in its file, duration how long it plays.
 */
public class SoundInfo {

    public int id;
    public String filepath;
    public long srcBeginTime;
    public long beginTime;
    public long duration;
    public float volume;
    public float speed;
    public boolean fadeIn;
    public boolean fadeOut;

    public SoundInfo(int id, String filepath, long beginTime, long srcBeginTime, float volume, float speed,
                     boolean fadeIn, boolean fadeOut, long duration) {
        this.id = id;
        this.filepath = filepath;
        this.beginTime = beginTime;
        this.srcBeginTime = srcBeginTime;
        this.volume = volume;
        this.speed = speed;
        this.fadeIn = fadeIn;
        this.fadeOut = fadeOut;
        this.duration = duration;
    }
}
