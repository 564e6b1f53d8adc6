package com.prilaren.indie.jni;

/**
 * Base of the classes backed by a native object in libnative-lib. nativeObj is 0 once destroyed.
 */
public abstract class NativeObject {

    protected long nativeObj;

    protected NativeObject() {
        nativeObj = nativeInit();
    }

    public abstract long nativeInit();

    public abstract void nativeDestroy(long nativeObj);

    public synchronized void destroy() {
        if (nativeObj != 0L) {
            nativeDestroy(nativeObj);
            nativeObj = 0L;
        }
    }
}
