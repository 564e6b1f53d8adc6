/*
 * Shows the camera preview through a CameraRenderer on a GL-backed view and drives a parallel CPU
 * frame path. Camera opening and every effect setter are queued onto the GL thread, so renderer GL
 * state changes only there. Preview callback buffers are copied into one of two YUV Mats while the
 * renderer has a sticker. A FrameLoop thread waits on this view's monitor, flips writeIndex and
 * delivers the FrameTexture of the buffer just filled. OpenCV frame callbacks place star points
 * into the renderer's arrays under the renderer's lock. Call order: onGlCoreReady, then
 * startBackCamera, then connectCamera and disconnectCamera around the loop, then
 * releaseCameraView.
 */
package com.prilaren.indie.media.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.prilaren.indie.bean.BlendImage;
import com.prilaren.indie.bean.PrismEffect;
import com.prilaren.indie.bean.VideoEffect;
import com.prilaren.indie.media.camera.CameraController;
import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.record.CameraMuxer;
import com.prilaren.indie.media.vision.FeatureTracker;
import com.prilaren.indie.media.vision.FrameTexture;
import com.prilaren.indie.media.render.CameraRenderer;
import com.prilaren.indie.media.shader.adjust.LutFilter;
import com.prilaren.indie.util.ResourceUtils;
import com.prilaren.indie.util.ResultCallback;
import com.prilaren.indie.util.ToastUtils;
import com.ryzenrise.indie.cn.R;

import java.util.List;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;

public class CameraView extends VideoSurfaceView implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback,
        VideoSurfaceView.Renderer, CameraBridgeViewBase.CvCameraListener {

    private static final String TAG = CameraView.class.getSimpleName();

    private CameraRenderer renderer;
    private CameraController cameraController;

    private Thread cameraThread;
    /**
     * Set by disconnectCamera and cleared by connectCamera; FrameLoop exits once it sees this true
     * after a notify wakes it.
     */
    private boolean stopRequested = false;
    /**
     * Set by onPreviewFrame and cleared by FrameLoop, both under this view's monitor; it is the
     * condition the loop waits on.
     */
    private boolean frameReady = false;

    private boolean glInitialized;
    private boolean cameraOpened;

    private StateListener stateListener;

    /**
     * Two CPU copies of preview frames, written alternately so one can be delivered while the
     * other is filled.
     */
    private Mat[] yuvMats;
    private MatOfKeyPoint keyPoints;

    /**
     * Buffer the next preview frame is copied into; after FrameLoop flips it, 1 - writeIndex is
     * the frame just completed.
     */
    private int writeIndex = 0;

    /**
     * Static, so every CameraView shares the same star quad coordinates, recomputed from this
     * view's size and starSize.
     */
    private static float[] starCoords;
    private int starSize = 20;

    /**
     * Parallel to yuvMats: frameTextures[i] wraps yuvMats[i], so indices must stay matched.
     */
    protected FrameTexture[] frameTextures;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The renderer is created before setRenderer, so GL callbacks always find it non-null.
        renderer = new CameraRenderer(this);
        cameraController = new CameraController();
        setRenderer(this);
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    /**
     * First call binds the renderer to the GL core and preview surface, registers for frames and
     * OpenCV callbacks and enables the view; later calls only re-enable autofocus until
     * releaseCameraView clears glInitialized.
     */
    private void setupPreview() {
        if (!glInitialized) {
            glInitialized = true;
            renderer.initialize(getGLCore(), getPreviewGLSurface());
            renderer.setOnFrameAvailableListener(this);
            cameraController.enableAutoFocus();
            setCvCameraListener(this);
            enableView();
        } else {
            cameraController.enableAutoFocus();
        }
    }

    @Override
    public void onGlCoreReady(EglCore gl) {
        setupPreview();
        if (stateListener != null) {
            stateListener.onSurfaceCreated();
        }
        Log.e(TAG, "cameraView onGLSurfaceCreated: ");
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        renderer.setOutputSize(width, height);
        if (stateListener != null) {
            stateListener.onSurfaceChanged(width, height);
        }
        Log.e(TAG, "cameraView onGLSurfaceChanged: ");
    }

    /**
     * The listener is notified before the camera is released, so it can still query camera state.
     */
    @Override
    public void onSurfaceDestroyed() {
        if (stateListener != null) {
            stateListener.onSurfaceDestroyed();
        }
        closeCamera();
        Log.e(TAG, "cameraView onGLSurfaceDestroyed: ");
    }

    @Override
    public void onSurfaceTextureReady(SurfaceTexture st) {
        // Latches the newest camera image before drawing, so render always uses the frame that
        // triggered this callback.
        renderer.updateFrame();
        renderer.render();
        if (stateListener != null) {
            stateListener.onFrameStarted();
        }
    }

    @Override
    public void onFrameDrawn() {
        renderer.updateRecording();
    }


    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        sendSurfaceTexture(texture);
    }

    @Override
    public void onCameraStarted(int width, int height) {

    }

    @Override
    public void onCameraStopped() {

    }

    public void startBackCamera() {
        // The renderer is initialized only in setupPreview, so calling this before the GL core is
        // ready logs and opens nothing.
        if (!renderer.isInitialized()) {
            logError("GLSurfaceView is uninitialized");
            return;
        }

        queueEvent(this::openBackCameraOnGl);
    }

    /**
     * Runs on the GL thread, because the renderer's SurfaceTexture becomes the preview target; a
     * failed open leaves cameraOpened false and shows a toast.
     */
    private void openBackCameraOnGl() {
        cameraOpened = cameraController.openCameraByFacing(
                renderer.getSurfaceTexture(),
                calcPreviewRatio(getWidth(), getHeight()));

        if (!cameraOpened) {
            ToastUtils.showShortToast(ResourceUtils.getString(R.string.camera_open_err));
            return;
        }

        cameraController.setPreviewCallback(this);
        Camera.Size size = cameraController.getPreviewSize();
        if (size != null) {
            // The renderer receives the preview size height first, while initFrameBuffers keeps
            // the camera's own width and height for the CPU buffers.
            renderer.setPreviewSize(size.height, size.width);
            renderer.setRotated(cameraController.isFrontCamera());
            initFrameBuffers(size, cameraController.getCameraId());
        }
    }

    public void switchCamera() {
        queueEvent(this::switchCameraOnGl);
    }

    /**
     * Mirrors openBackCameraOnGl; the frame buffers are rebuilt because the new camera may have a
     * different preview size and id.
     */
    private void switchCameraOnGl() {
        cameraOpened = cameraController.switchCamera(
                renderer.getSurfaceTexture(), calcPreviewRatio(getWidth(), getHeight()));

        if (!cameraOpened) {
            ToastUtils.showShortToast(ResourceUtils.getString(R.string.camera_open_err));
            return;
        }

        cameraController.setPreviewCallback(this);
        Camera.Size size = cameraController.getPreviewSize();
        if (size != null) {
            renderer.setPreviewSize(size.height, size.width);
            renderer.setRotated(cameraController.isFrontCamera());
            initFrameBuffers(size, cameraController.getCameraId());
        }
    }

    public void focusAt(int x, int y) {
        cameraController.focusAt(x, y, 100);
    }

    public boolean setFlashEnabled(boolean enable) {
        if (cameraController == null) {
            return false;
        }
        return cameraController.setFlashOn(enable);
    }

    public boolean isFlashOn() {
        if (cameraController == null) {
            return false;
        }
        return cameraController.isFlashOn();
    }

    private void captureFrameOnGl(int width, BitmapCallback callback) {
        // The shot is requested on the GL thread; the callback fires whenever the renderer
        // delivers a bitmap, with null mapped to onBitmapFailed.
        renderer.requestShot(width, bitmap -> notifyBitmap(callback, bitmap));
    }

    public void captureFrame(int width, BitmapCallback callback) {
        queueEvent(() -> captureFrameOnGl(width, callback));
    }

    private static void notifyBitmap(BitmapCallback callback, Bitmap bitmap) {
        if (bitmap == null) {
            callback.onBitmapFailed();
        } else {
            callback.onBitmapReady(bitmap);
        }
    }

    public void startRecording(final String path, int width, int height, ResultCallback callback) {
        // This check runs on the caller thread, so two quick calls can both queue a start before
        // either takes effect.
        if (renderer.isRecording()) {
            return;
        }

        queueEvent(() -> startRecordingOnGl(path, width, height, callback));
    }

    private void startRecordingOnGl(String path, int width, int height, ResultCallback callback) {
        boolean success = renderer.startRecording(path, width, height);
        if (!success) {
            // The callback is invoked only on failure; a successful start is not reported here.
            callback.result(false);
        }
    }

    public void stopRecording() {
        if (renderer == null)
            return;
        // Unlike most setters, this runs directly on the caller thread instead of being queued.
        renderer.stopRecording();
    }

    public boolean isRecording() {
        return renderer.isRecording();
    }

    public boolean isGlInitialized() {
        return glInitialized;
    }

    public void setTransformMatrix(final float[] matrix) {
        // Each public setter below queues its apply method on the GL thread; the array or object
        // is captured by reference, so later changes by the caller are seen when the event runs.
        queueEvent(() -> applyTransformMatrix(matrix));
    }

    private void applyTransformMatrix(final float[] matrix) {
        if (renderer != null) {
            renderer.applyTransform(matrix);
        }
    }

    private void clearEffectsOnGl(boolean recycle) {
        renderer.clearEffects(recycle);
    }

    public void clearEffects(boolean recycle) {
        queueEvent(() -> clearEffectsOnGl(recycle));
    }

    public void setOnlyDrawVideoFrame(boolean onlyDrawVideoFrame) {
        queueEvent(() -> applyOnlyDrawVideoFrame(onlyDrawVideoFrame));
    }

    private void applyOnlyDrawVideoFrame(boolean onlyDrawVideoFrame) {
        renderer.setPassThrough(onlyDrawVideoFrame);
    }

    private void applyOverlayView(View view, int w, int h) {
        renderer.setOverlayView(view, w, h);
    }

    public void setOverlayView(View view, int w, int h) {
        queueEvent(() -> applyOverlayView(view, w, h));
    }

    public void setAffectOverLayer(boolean affectOverLayer) {
        queueEvent(() -> applyAffectOverLayer(affectOverLayer));
    }

    private void applyAffectOverLayer(boolean affectOverLayer) {
        renderer.setOverlayFirst(affectOverLayer);
    }

    private void applyWatermarkLayer(View view) {
        renderer.setSecondaryView(view);
    }

    public void setWatermarkLayer(View view) {
        queueEvent(() -> applyWatermarkLayer(view));
    }

    private void applyDrawCircle(boolean drawCircle) {
        renderer.setSharpenEnabled(drawCircle);
    }

    public void setDrawCircle(boolean drawCircle) {
        queueEvent(() -> applyDrawCircle(drawCircle));
    }

    public void setEffect(final String name) {
        // Defaults afterExtras to true; use setEffectWithFlag to choose the other order.
        setEffectWithFlag(name, true);
    }

    private void applyEffectWithFlag(final String name, boolean afterExtras) {
        renderer.setFilterEffect(name, afterExtras);
    }

    public void setEffectWithFlag(final String name, boolean afterExtras) {
        queueEvent(() -> applyEffectWithFlag(name, afterExtras));
    }

    private void applyIEffectFilter(final String name) {
        renderer.setShaderEffect(name);
    }

    public void setIEffectFilter(final String name) {
        queueEvent(() -> applyIEffectFilter(name));
    }

    private void applyEffectResources(final String blendMask, final String blendSticker, final String blendSticker2) {
        renderer.setImageBlend(blendMask, blendSticker, blendSticker2);
    }

    public void setEffectResources(final String blendMask, final String blendSticker, final String blendSticker2) {
        queueEvent(() -> applyEffectResources(blendMask, blendSticker, blendSticker2));
    }

    private void applyLutTexture(String texture) {
        renderer.setFilterTexture(texture);
    }

    public void setLutTexture(String texture) {
        queueEvent(() -> applyLutTexture(texture));
    }

    private void applyEffectVideo(VideoEffect effect) {
        renderer.setVideoEffect(effect);
    }

    public void setEffectVideo(VideoEffect effect) {
        queueEvent(() -> applyEffectVideo(effect));
    }

    public void setEffectVideoExtraOpacity(float opacity) {
        queueEvent(() -> applyEffectVideoExtraOpacity(opacity));
    }

    private void applyEffectVideoExtraOpacity(float opacity) {
        renderer.setVideoScale(opacity);
    }

    public void setPrismEffect(PrismEffect prismEffect) {
        queueEvent(() -> applyPrismEffect(prismEffect));
    }

    private void applyPrismEffect(PrismEffect prismEffect) {
        renderer.setPrismEffect(prismEffect);
    }

    private void applyPrismTexBlendStrength(float strength) {
        renderer.setPrismStrength(strength);
    }

    public void setPrismTexBlendStrength(float strength) {
        queueEvent(() -> applyPrismTexBlendStrength(strength));
    }

    private void applyLutProgress(float progress) {
        renderer.setFilterIntensity(progress);
    }

    public void setLutProgress(float progress) {
        queueEvent(() -> applyLutProgress(progress));
    }

    private void applyStarTexture(String texture) {
        renderer.setStickerTexture(texture);
    }

    public void setStarTexture(String texture) {
        queueEvent(() -> applyStarTexture(texture));
    }

    public void enableKira() {
        queueEvent(this::enableKiraOnGl);
    }

    private void enableKiraOnGl() {
        renderer.enableMask();
    }

    public void setKiraColor(final float[] rgb, boolean colour) {
        queueEvent(() -> applyKiraColor(rgb, colour));
    }

    private void applyKiraColor(final float[] rgb, boolean colour) {
        renderer.setMask(rgb, colour);
    }

    public void setKiraTensity(float tensity) {
        queueEvent(() -> applyKiraTensity(tensity));
    }

    private void applyKiraTensity(float tensity) {
        renderer.setMaskStrength(tensity);
    }

    private void applyHazyParams(float[] params) {
        renderer.setTransform(params);
    }

    public void setHazyParams(float[] params) {
        queueEvent(() -> applyHazyParams(params));
    }

    private void applyLayerParams(LutFilter.LayerParams params, float[] color) {
        renderer.setLut(params, color);
    }

    public void setLayerParams(LutFilter.LayerParams params, float[] color) {
        queueEvent(() -> applyLayerParams(params, color));
    }

    private void applyGrainParams(float[] params) {
        renderer.setPaint(params);
    }

    public void setGrainParams(float[] params) {
        queueEvent(() -> applyGrainParams(params));
    }

    private void applyEffectLutExtraOpacity(float opacity) {
        renderer.setEffectScale(opacity);
    }

    public void setEffectLutExtraOpacity(float opacity) {
        queueEvent(() -> applyEffectLutExtraOpacity(opacity));
    }

    private void applyEffectLutOpacity(float opacity) {
        renderer.setEffectStrength(opacity);
    }

    public void setEffectLutOpacity(float opacity) {
        queueEvent(() -> applyEffectLutOpacity(opacity));
    }

    private void applyEffectLutTexture(String texture) {
        renderer.setEffectTexture(texture);
    }

    public void setEffectLutTexture(String texture) {
        queueEvent(() -> applyEffectLutTexture(texture));
    }

    private void applyEffectLutTexture2(String texture) {
        renderer.setSecondEffectTexture(texture);
    }

    public void setEffectLutTexture2(String texture) {
        queueEvent(() -> applyEffectLutTexture2(texture));
    }

    private void applyBlendImages(List<BlendImage> images) {
        renderer.setBlendImages(images);
    }

    public void setBlendImages(List<BlendImage> images) {
        queueEvent(() -> applyBlendImages(images));
    }

    public void setBlendImagesExtraOpacity(float opacity) {
        // Applied directly on the caller thread, not queued like the neighbouring setters.
        renderer.setBlendOpacity(opacity);
    }

    public int getTextureId() {
        return renderer.getCameraTexture();
    }

    public void closeCamera() {
        // Only the controller is released; it is kept, so startBackCamera or switchCamera can open
        // a camera again.
        if (cameraController != null) {
            cameraController.release();
            cameraOpened = false;
        }
    }

    /**
     * Clears glInitialized, so the next onGlCoreReady runs the full renderer setup again.
     */
    public void releaseCameraView() {
        if (renderer != null) {
            renderer.releaseAsync();
        }
        disableView();
        releaseSurface();
        glInitialized = false;
    }

    public void setCameraEncodeListener(CameraMuxer.StateListener
                                                cameraEncodeListener) {
        renderer.setRecorderCallback(cameraEncodeListener);
    }

    public void setCameraViewStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    public void setRecordListener(RecordListener recordListener) {
        renderer.setFrameListener(recordListener);
    }

    @Override
    public Mat onCameraCvFrame(CvCameraViewFrame inputFrame) {
        // Created lazily because it needs the OpenCV native library; if that is not loaded the
        // frame is dropped and keyPoints stays null, so the next frame retries.
        if (keyPoints == null) {
            try {
                keyPoints = new MatOfKeyPoint();
            } catch (UnsatisfiedLinkError exception) {
                exception.printStackTrace();
                return null;
            }
        }

        Mat gray = inputFrame.gray();
        // placeStars writes into the renderer's point array, so the renderer's lock keeps the
        // renderer from reading a half-written array. The buffer length is count * 6 because each
        // star is two triangles; for example 10 stars give 60 vertices.
        synchronized (renderer) {
            int count = FeatureTracker.placeStars(gray, keyPoints, renderer.getWayCount(),
                    frameWidth, frameHeight, starCoords, renderer.getPointArray());
            renderer.updatePointBuffer(count * 6);
        }

        return gray;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        // Without a sticker no CPU frame is needed, so the buffer goes straight back to the camera
        // for reuse.
        if (!renderer.hasSticker()) {
            if (cameraController != null) {
                cameraController.addPreviewBuffer(data);
            }
            return;
        }

        synchronized (this) {
            if (yuvMats == null) {
                return;
            }

            // Mat.put copies the bytes, so the array can be handed back to the camera afterwards
            // without the next preview overwriting this frame.
            yuvMats[writeIndex].put(0, 0, data);
            frameReady = true;
            notify();
        }

        if (cameraController != null) {
            cameraController.addPreviewBuffer(data);
        }
    }

    // Swaps the two frame buffers and delivers the one last written by the preview callback
    private class FrameLoop implements Runnable {

        @Override
        public void run() {
            while (true) {
                boolean swap = false;
                synchronized (CameraView.this) {
                    try {
                        // A spurious or interrupted wake simply re-checks the flags; an
                        // InterruptedException is printed and the loop continues.
                        while (!frameReady && !stopRequested) {
                            CameraView.this.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (frameReady) {
                        // Example: preview wrote into buffer 0, writeIndex becomes 1, so the next
                        // preview fills buffer 1 while buffer 0 is delivered.
                        writeIndex = 1 - writeIndex;
                        frameReady = false;
                        swap = true;
                    }
                }

                // Checked outside the lock so a stop request ends the loop before any further
                // delivery.
                if (stopRequested) {
                    break;
                }

                synchronized (CameraView.this) {
                    // Delivery holds the same monitor as releaseFrames and initFrameBuffers, so
                    // the buffers cannot be freed or replaced mid-delivery; null checks cover a
                    // release that already happened.
                    if (swap && yuvMats != null && frameTextures != null) {
                        if (!yuvMats[1 - writeIndex].empty()) {
                            deliverFrame(frameTextures[1 - writeIndex]);
                        }
                    }
                }

                if (stopRequested) {
                    break;
                }
            }
        }
    }

    // Two triangles forming a quad around each star point
    private void updateStarCoords() {
        // Uses the view size, not the camera frame size, so changing starSize or the view size
        // needs this recomputation.
        starCoords = FeatureTracker.starCoords(getWidth(), getHeight(), starSize);
    }

    public void setStarSize(int starSize) {
        this.starSize = starSize;
        updateStarCoords();
    }

    public void setStarQuantity(int quantity) {
        // Like setStarAlpha below, this calls the renderer directly rather than queuing on the GL
        // thread.
        renderer.allocateBuffers(quantity);
    }

    public void setStarAlpha(float alpha) {
        renderer.setStickerScale(alpha);
    }

    /**
     * Synchronized with the preview callback and FrameLoop; old buffers are released first so a
     * camera switch never leaves stale-sized Mats.
     */
    private synchronized void initFrameBuffers(Camera.Size size, int index) {
        if (size == null) {
            return;
        }

        releaseFrames();
        frameWidth = size.width;
        frameHeight = size.height;

        yuvMats = new Mat[2];
        // Each Mat holds a full-size luma plane plus half as many rows of chroma; for a 1280x720
        // preview that is 720 + 360 = 1080 rows of 1280 bytes.
        yuvMats[0] = new Mat(frameHeight + frameHeight / 2, frameWidth, CvType.CV_8UC1);
        yuvMats[1] = new Mat(frameHeight + frameHeight / 2, frameWidth, CvType.CV_8UC1);

        frameTextures = new FrameTexture[2];
        frameTextures[0] = new FrameTexture(yuvMats[0], frameWidth, frameHeight, index);
        frameTextures[1] = new FrameTexture(yuvMats[1], frameWidth, frameHeight, index);

        updateStarCoords();
    }

    @Override
    protected boolean connectCamera(int width, int height) {
        logError("connectCamera");
        // The old thread is interrupted but not joined, so it may still be finishing while the new
        // one starts.
        if (cameraThread != null) {
            cameraThread.interrupt();
            cameraThread = null;
        }

        frameReady = false;
        stopRequested = false;
        try {
            cameraThread = new Thread(new FrameLoop());
            cameraThread.start();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }

        return true;
    }

    @Override
    protected void disconnectCamera() {
        logError("disconnectCamera");
        try {
            // The notify wakes FrameLoop from its wait, and join blocks until it exits; the
            // finally block frees the buffers even if the join is interrupted.
            stopRequested = true;
            synchronized (this) {
                notify();
            }
            if (cameraThread != null) {
                cameraThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            cameraThread = null;
            frameReady = false;
            releaseFrames();
        }
    }

    /**
     * Synchronized so it cannot free a Mat while onPreviewFrame is writing to it or FrameLoop is
     * delivering it.
     */
    private synchronized void releaseFrames() {
        if (yuvMats != null) {
            for (Mat mat : yuvMats) {
                if (mat != null) {
                    mat.release();
                }
            }
            yuvMats = null;
        }

        if (frameTextures != null) {
            for (FrameTexture texture : frameTextures) {
                if (texture != null) {
                    texture.release();
                }
            }
            frameTextures = null;
        }
    }

    private void logError(String e) {
        Log.e(TAG, e);
    }

    /**
     * Any view wider than 9:16 is clamped to 3:4; for example 1080x1440 gives 0.75 and returns
     * 0.75, while 1080x2340 gives about 0.46 and is returned as is. A height of 0 gives Infinity,
     * which returns 3/4.
     */
    private float calcPreviewRatio(int width, int height) {
        float ratio = width * 1.0f / height;
        if (ratio * 1.0 > (9.0 / 16)) {
            return 3.0f / 4;
        }
        return ratio;
    }

    /**
     * onBitmapFailed fires when the renderer hands back a null bitmap.
     */
    public interface BitmapCallback {

        void onBitmapReady(Bitmap bitmap);

        void onBitmapFailed();
    }

    /**
     * Passed straight to the renderer as its frame listener.
     */
    public interface RecordListener {

        void onRecordStopped();

        void onRecordProgress(long presentationTimeUS);
    }

    /**
     * onFrameStarted fires after every rendered preview frame, and onSurfaceDestroyed fires before
     * the camera is closed.
     */
    public interface StateListener {

        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onFrameStarted();

        void onSurfaceDestroyed();
    }
}
