package com.prilaren.indie.media;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prilaren.indie.media.view.CameraView;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the device's part for a CameraView under Robolectric, where no window surface is made and
 * the camera sends no frames: the surface callbacks and one camera frame each call.
 */
public final class CameraSurfaces {

    private CameraSurfaces() {
    }

    /** The window creates the view's surface at the view's size (GL setup, then onSurfaceChanged). */
    public static void create(CameraView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder =
                ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        });
    }

    /** The camera posts a frame: the render thread draws it (and takes a pending shot, records). */
    public static void frame(CameraView view) {
        view.onFrameAvailable(new SurfaceTexture(0));
    }
}
