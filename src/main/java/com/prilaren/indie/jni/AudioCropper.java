/*
 * Wraps a native audio decoder opened on one file, converting microsecond times to seconds before
 * each native call. Every method first checks the inherited nativeObj handle and returns a neutral
 * value (0.0, null, -1 or nothing) when it is zero. The constructor opens the file and calls
 * destroy at once when that fails, which isDestroy then reports.
 */
package com.prilaren.indie.jni;

public class AudioCropper extends NativeObject {


    private static double US_PER_SECOND = 1e6;

    private boolean destroy = true;

    public AudioCropper(String filePath) {
        int result = nativeSetDataSource(nativeObj, filePath);

        // True only when opening failed, since a negative result is treated as an error.
        destroy = result < 0;

        if (result < 0) {
            destroy();
        }
    }

    public double getDuration() {
        if (nativeObj == 0L) return 0.0;
        return nativeGetDuration(nativeObj);
    }

    public short[] getPCMArray(long eachWavePCMCount, long totalPCMCount, int waveMaxValue) {
        if (nativeObj == 0L) return null;
        // Both counts are divided by one million like the times, so 2,000,000 arrives as 2.0.
        return nativeGetPCMArray(nativeObj, eachWavePCMCount / US_PER_SECOND, totalPCMCount / US_PER_SECOND, waveMaxValue);
    }

    public void prepare(long timeUs) {
        if (nativeObj == 0L) return;
        // Cast to double first to keep fractions: 1,500,000 µs becomes 1.5 s.
        nativePreparePlay(nativeObj, ((double) timeUs) / US_PER_SECOND);
    }

    public byte[] readNextFrame() {
        if (nativeObj == 0L) return null;
        return nativeReadFrame(nativeObj);
    }

    public byte[] readNextFrame(long time) {
        if (nativeObj == 0L) return null;
        return nativeReadFrameByTime(nativeObj, (double) time / US_PER_SECOND);
    }

    public int saveCrop(String filepath, long srcBeginUs, long durationUs) {
        if (nativeObj == 0L) return -1;
        return nativeSaveCrop(nativeObj, filepath, ((double) srcBeginUs) / US_PER_SECOND, ((double) durationUs) / US_PER_SECOND);
    }

    public boolean isDestroy() {
        return destroy;
    }

    @Override
    public native long nativeInit();

    @Override
    public native void nativeDestroy(long nativeObj);


    private native int nativeSetDataSource(long nativeObj, String filePath);

    private native double nativeGetDuration(long nativeObj);

    private native short[] nativeGetPCMArray(long nativeObj, double eachWavePCMCount, double totalPCMCount, int waveMaxValue);

    private native void nativePreparePlay(long nativeObj, double time);

    private native byte[] nativeReadFrame(long nativeObj);

    private native byte[] nativeReadFrameByTime(long nativeObj, double sec);

    private native int nativeSaveCrop(long nativeObj, String filepath, double sec, double duration);
}
