/*
 * Drives a native mixer that holds several sounds keyed by SoundInfo.id and renders them into byte
 * frames by time. Callers add, update or delete sounds, then call prepare at a start time and
 * readNextFrame for each frame. Each public method returns a neutral value when the inherited
 * nativeObj handle is zero, and every SoundInfo time is divided by one million, microseconds to
 * seconds, before reaching native code.
 */
package com.prilaren.indie.jni;

public class AudioMixer extends NativeObject {

    private static double US_PER_SECOND = 1e6;

    public int addSound(SoundInfo soundInfo) {
        if (nativeObj == 0L) return -1;
        // Fades are forced off here; addSoundFadeInOut differs only by forcing both on. Because
        // US_PER_SECOND is a double, each division yields a double, so a beginTime of 250,000 µs
        // becomes 0.25 s.
        return nativeAddSound(nativeObj, soundInfo.id, soundInfo.filepath, soundInfo.srcBeginTime / US_PER_SECOND, soundInfo.beginTime / US_PER_SECOND, soundInfo.duration / US_PER_SECOND, soundInfo.volume, soundInfo.speed, false, false);
    }

    public int addSoundFadeInOut(SoundInfo soundInfo) {
        if (nativeObj == 0L) return -1;
        return nativeAddSound(nativeObj, soundInfo.id, soundInfo.filepath, soundInfo.srcBeginTime / US_PER_SECOND, soundInfo.beginTime / US_PER_SECOND, soundInfo.duration / US_PER_SECOND, soundInfo.volume, soundInfo.speed, true, true);
    }

    public void deleteSound(int soundId) {
        if (nativeObj == 0L) return;
        nativeDeleteSound(nativeObj, soundId);
    }

    public void updateSound(SoundInfo soundInfo) {
        if (nativeObj == 0L) return;
        // Unlike the add methods, takes the fade flags from soundInfo itself, along with volume
        // and speed.
        nativeUpdateSound(nativeObj, soundInfo.id, soundInfo.srcBeginTime / US_PER_SECOND, soundInfo.beginTime / US_PER_SECOND, soundInfo.duration / US_PER_SECOND, soundInfo.volume, soundInfo.speed, soundInfo.fadeIn, soundInfo.fadeOut);
    }

    public void updateSoundTime(SoundInfo soundInfo) {
        if (nativeObj == 0L) return;
        // Passes only the three timings, not volume, speed or fades.
        nativeSetSoundTime(nativeObj, soundInfo.id, soundInfo.srcBeginTime / US_PER_SECOND, soundInfo.beginTime / US_PER_SECOND, soundInfo.duration / US_PER_SECOND);
    }

    public void prepare(long timeUs) {
        if (nativeObj == 0L) return;
        nativePreparePlay(nativeObj, ((double) timeUs) / US_PER_SECOND);
    }

    public byte[] readNextFrame(long timeUs) {
        if (nativeObj == 0L) return null;
        return nativeReadFrame(nativeObj, ((double) timeUs) / US_PER_SECOND);
    }

    public int getAudioCount() {
        // Reports zero sounds when there is no native handle.
        if (nativeObj == 0L) return 0;
        return nativeGetAudioCount(nativeObj);
    }


    //nativeObj is valid, handled by caller
    private native int nativeAddSound(long nativeObj, int id, String path, double begin, double beginTime, double duration, float volume, float speed, boolean fadeIn, boolean fadeOut);

    private native int nativeReplaceSound(long nativeObj, int originId, int newId, String path, double begin, double beginTime, double duration, float volume, float speed, boolean fadeIn, boolean fadeOut);

    private native void nativeSetSoundParam(long nativeObj, int id, float volume, float speed, boolean fadeIn, boolean fadeOut);

    private native void nativeSetSoundTime(long nativeObj, int id, double begin, double beginTime, double duration);

    private native void nativeDeleteSound(long nativeObj, int id);

    private native void nativeUpdateSound(long nativeObj, int id, double begin, double beginTime, double duration, float volume, float speed, boolean fadeIn, boolean fadeOut);

    private native void nativePreparePlay(long nativeObj, double time);

    private native byte[] nativeReadFrame(long nativeObj, double sec);

    private native int nativeGetAudioCount(long nativeObj);

    @Override
    public native long nativeInit();

    @Override
    public native void nativeDestroy(long nativeObj);
}
