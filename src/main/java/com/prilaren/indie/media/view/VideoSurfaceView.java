/*
 * Hosts an OpenGL ES render loop on a private looper thread, driven by the holder's surface
 * callbacks. The view's callbacks and public methods only post messages to a handler, and the
 * handler does all EGL work on that thread. It keeps one EGL context for the thread's life, builds
 * or rebuilds the window surface as the holder's surface appears, changes or goes, and redraws
 * with the last camera SurfaceTexture. Each stage is passed to a Renderer through its callbacks.
 * release() is the only way to end the thread, and it also frees the context.
 */
package com.prilaren.indie.media.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;

import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.gl.EglSurface;
import com.prilaren.indie.util.ToastUtils;

import java.lang.ref.WeakReference;

import org.opencv.android.CameraBridgeViewBase;

/**
 * The camera hooks of CameraBridgeViewBase are stubbed out, so frames arrive only through
 * sendSurfaceTexture, not from a camera the base class opens.
 */
public class VideoSurfaceView extends CameraBridgeViewBase implements SurfaceHolder.Callback, Runnable {

    private static final String TAG = VideoSurfaceView.class.getSimpleName();
    /**
     * Read by the render thread on each message and not guarded, so a renderer set late misses the
     * callbacks already handled.
     */
    private Renderer renderer;
    /**
     * Set on the render thread inside run() and cleared there after the loop ends. Any call made
     * before the thread has started, or after it has quit, finds null and sends nothing.
     */
    private RenderHandler renderHandler;

    public VideoSurfaceView(Context context) {
        this(context, null);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The render thread is started here, from the constructor, so a message sent before run() has
     * built the handler is dropped instead of queued.
     */
    protected void init() {
        getHolder().addCallback(this);
        new Thread(this).start();
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // EGL setup is queued before the base class handles the new surface, so it runs after this
        // callback returns, on the render thread.
        if (renderHandler != null) {
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_SETUP_EGL));
        }
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (renderHandler != null) {
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_RECREATE_EGL_SURFACE));
        }
        super.surfaceChanged(holder, format, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The base class is told first and the EGL surface is freed later on the render thread,
        // since sendMessage only queues the release.
        super.surfaceDestroyed(holder);
        if (renderHandler != null) {
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_RELEASE_EGL));
        }
    }

    /**
     * Reads a field owned by the render thread. It throws if the handler doesn't exist yet, and it
     * returns null until setup has run.
     */
    public EglCore getGLCore() {
        return renderHandler.glCore;
    }

    public EglSurface getPreviewGLSurface() {
        return renderHandler.eglSurface;
    }

    /**
     * Each SurfaceTexture sent here triggers one draw. Only the first one is kept for later
     * redraws (see drawFrame).
     */
    public void sendSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (renderHandler != null) {
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_SURFACE_TEXTURE_READY, surfaceTexture));
        }
    }

    /**
     * Queues teardown behind any messages still pending. Once the looper quits, run() clears the
     * handler and later sends are dropped.
     */
    public void release() {
        if (renderHandler != null) {
            renderHandler.sendMessage(renderHandler.obtainMessage(RenderHandler.MSG_SHUTDOWN));
        }
    }

    // Runs the given task on the render thread.
    public void queueEvent(Runnable runnable) {
        // The task is dropped when the render thread isn't running, and it runs in order with the
        // EGL messages.
        if (renderHandler != null) {
            renderHandler.post(runnable);
        }
    }

    @Override
    public void run() {
        // Looper.loop() blocks until shutdown() quits it, so the handler built between prepare and
        // loop is bound to this thread.
        Looper.prepare();
        renderHandler = new RenderHandler(this);
        Looper.loop();
        renderHandler = null;
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        return true;
    }

    @Override
    protected void disconnectCamera() {

    }


    /**
     * Holds the view through a weak reference, so a queued message can't keep a detached view
     * alive. Each method checks for a cleared reference.
     */
    private static class RenderHandler extends Handler {
        /**
         * Message codes read by handleMessage. Only MSG_SURFACE_TEXTURE_READY carries a payload,
         * the SurfaceTexture in msg.obj.
         */
        private static final int MSG_SETUP_EGL = 0;
        private static final int MSG_RELEASE_EGL = 1;
        private static final int MSG_SHUTDOWN = 2;
        private static final int MSG_RECREATE_EGL_SURFACE = 3;
        private static final int MSG_SURFACE_TEXTURE_READY = 4;

        private WeakReference<VideoSurfaceView> viewRef;

        /**
         * Created once on first setup and kept across surface loss. Only shutdown() releases it.
         */
        private EglCore glCore;
        private EglSurface eglSurface;

        /**
         * The first non-null texture drawn. Redraws that pass null reuse it.
         */
        private SurfaceTexture surfaceTexture;

        public RenderHandler(VideoSurfaceView renderView) {
            this.viewRef = new WeakReference<>(renderView);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SETUP_EGL:
                    setupEgl();
                    break;
                case MSG_RELEASE_EGL:
                    releaseEgl();
                    break;
                case MSG_RECREATE_EGL_SURFACE:
                    recreateEglSurface();
                    break;
                case MSG_SHUTDOWN:
                    shutdown();
                    break;
                case MSG_SURFACE_TEXTURE_READY:
                    drawFrame((SurfaceTexture) msg.obj);
                    break;
                default:
                    break;
            }
        }

        /**
         * Runs on every surfaceCreated. The context is built only when missing, and the window
         * surface only when none exists, so a second call with both present just repeats
         * onGlCoreReady.
         */
        private void setupEgl() {
            VideoSurfaceView renderView = viewRef.get();
            if (renderView == null) {
                ToastUtils.showShortToast("create gl context fail because surfaceView weak ref is null");
                return;
            }

            if (glCore == null) {
                try {
                    // A failed context creation returns early, so no surface is made and
                    // onGlCoreReady is not called.
                    glCore = new EglCore(null, 1);
                } catch (Exception e) {
                    Log.e(TAG, "create EGLSurface failed");
                    e.printStackTrace();
                    return;
                }
            }

            if (eglSurface == null) {
                try {
                    eglSurface = new EglSurface(glCore, renderView.getHolder().getSurface(), false);
                } catch (Exception e) {
                    Log.e(TAG, "create EGLSurface failed");
                    e.printStackTrace();
                    return;
                }

                try {
                    // A makeCurrent failure is only printed. The renderer is still told the core
                    // is ready.
                    eglSurface.makeCurrent();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }

            if (renderView.renderer != null) {
                renderView.renderer.onGlCoreReady(glCore);
            }
        }

        /**
         * Drops only the window surface and keeps the context, so a later surfaceCreated can reuse
         * it.
         */
        private void releaseEgl() {
            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }

            VideoSurfaceView renderView = viewRef.get();
            if (renderView != null && renderView.renderer != null) {
                renderView.renderer.onSurfaceDestroyed();
            }
        }

        /**
         * The holder's Surface is compared by reference. When the current EGL surface already
         * wraps that same object, only the size is passed on and two redraws follow. Otherwise the
         * old surface is replaced and one redraw follows.
         */
        private void recreateEglSurface() {
            VideoSurfaceView renderView = viewRef.get();
            if (renderView == null) {
                Log.e(TAG, "create gl context fail because surfaceView weak ref is null");
                return;
            }

            if (eglSurface != null && eglSurface.getSurface() == renderView.getHolder().getSurface()) {
                // no need to recreate

                if (renderView.renderer != null) {
                    renderView.renderer.onSurfaceChanged(renderView.getWidth(), renderView.getHeight());
                }

                drawFrame(null);
                drawFrame(null);
                return;
            }

            if (eglSurface != null) {
                eglSurface.release();
                eglSurface = null;
            }
            try {
                // If the context was never created, glCore is null here and the failure path
                // releases what is left and notifies onSurfaceDestroyed.
                eglSurface = new EglSurface(glCore, renderView.getHolder().getSurface(), false);
            } catch (Exception e) {
                Log.e(TAG, "create EGLSurface failed");
                releaseEgl();
                return;
            }

            if (renderView.renderer != null) {
                renderView.renderer.onSurfaceChanged(renderView.getWidth(), renderView.getHeight());
            }

            drawFrame(null);
        }

        /**
         * Needs a window surface and a texture, either passed in or cached. For example, if
         * texture A arrives first and B later, A is cached and B is drawn once, but later redraws
         * with null use A.
         */
        private void drawFrame(SurfaceTexture surfaceTexture) {
            if (eglSurface == null || (this.surfaceTexture == null && surfaceTexture == null)) {
                return;
            }

            VideoSurfaceView renderView = viewRef.get();
            if (renderView == null || renderView.renderer == null) {
                return;
            }

            if (this.surfaceTexture == null) {
                this.surfaceTexture = surfaceTexture;
            }
            if (surfaceTexture == null) {
                surfaceTexture = this.surfaceTexture;
            }

            try {
                eglSurface.makeCurrent();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // The viewport is reset to the view's current size on every frame, so a resize needs
            // no separate GL call.
            GLES20.glViewport(0, 0, renderView.getWidth(), renderView.getHeight());

            renderView.renderer.onSurfaceTextureReady(surfaceTexture);

            // Buffers are swapped before onFrameDrawn, so the callback sees a frame already posted
            // to the window.
            eglSurface.swapBuffers();

            renderView.renderer.onFrameDrawn();
        }

        private void shutdown() {
            releaseEgl();

            if (glCore != null) {
                glCore.release();
                glCore = null;
            }

            // Quitting this thread's looper lets run() return and clear the view's handler.
            // Messages still queued after this are not handled.
            Looper.myLooper().quit();
        }
    }


    /**
     * All callbacks are made on the render thread with the EGL surface current where drawing
     * happens. onSurfaceTextureReady is expected to issue the GL draw calls for one frame.
     */
    public interface Renderer {
        void onSurfaceChanged(int width, int height);

        void onSurfaceTextureReady(SurfaceTexture surfaceTexture);

        void onGlCoreReady(EglCore glCore);

        void onSurfaceDestroyed();

        void onFrameDrawn();
    }
}
