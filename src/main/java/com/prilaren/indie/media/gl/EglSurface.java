package com.prilaren.indie.media.gl;

import android.opengl.EGL14;
import android.view.Surface;

/**
 * A window surface of an EglCore. With releaseSurface the Android Surface is released together
 * with the EGL surface.
 */
public class EglSurface {
    private final EglCore core;
    private android.opengl.EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private Surface surface;
    private final boolean releaseSurface;

    public EglSurface(EglCore core, Surface surface, boolean releaseSurface) {
        this.core = core;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = core.createWindowSurface(surface);
    }

    /**
     * An off-screen (pbuffer) surface, e.g. for a thread that only needs the context current.
     */
    public EglSurface(EglCore core, int width, int height) {
        this.core = core;
        this.releaseSurface = false;
        eglSurface = core.createOffscreenSurface(width, height);
    }

    public void makeCurrent() {
        core.makeCurrent(eglSurface);
    }

    public boolean swapBuffers() {
        return core.swapBuffers(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        core.setPresentationTime(eglSurface, nsecs);
    }

    public Surface getSurface() {
        return surface;
    }

    public void release() {
        core.releaseSurface(eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (surface != null && releaseSurface) {
            surface.release();
        }
        surface = null;
    }
}
