/*
 * Drives the legacy android.hardware.Camera for a preview rendered into a SurfaceTexture.
 * openBackCamera and openFrontCamera keep the open camera when facing and preview ratio already
 * match; otherwise openCamera stops motion detection, releases the old camera and opens a new one.
 * startPreview then sets the size CameraHelper chose for the ratio, attaches the texture, queues
 * one frame buffer, and starts both the preview and a MotionDetector that refocuses on movement.
 * Focus, flash and buffer methods return early or false while no camera is open, and release tears
 * down the detector, then the camera.
 */
package com.prilaren.indie.media.camera;

import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.Log;

import com.prilaren.indie.util.CameraHelper;

import java.util.ArrayList;
import java.util.List;

public class CameraController {

    private static final String logTag = CameraController.class.getSimpleName();
    private Camera camera;
    private SurfaceTexture surfaceTexture;
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int cameraId;
    private Camera.Size previewSize;
    private MotionDetector motionDetector;

    /**
     * Only creates the detector and wires it to autoFocusOnce; it starts listening when
     * startPreview runs.
     */
    public void enableAutoFocus() {
        if (motionDetector == null) {
            createMotionDetector();
        }
    }

    /**
     * Frames arrive only into buffers queued with addPreviewBuffer or the one startPreview adds,
     * and each delivered frame uses up one buffer.
     */
    public void setPreviewCallback(Camera.PreviewCallback callback) {
        if (camera == null) return;
        camera.setPreviewCallbackWithBuffer(callback);
    }

    public void addPreviewBuffer(byte[] buffer) {
        if (camera == null) return;
        camera.addCallbackBuffer(buffer);
    }

    /**
     * Returns false with no camera held when opening fails, and releases the camera again when
     * preview setup throws.
     */
    private boolean openCamera(float ratio) {
        stopMotionDetection();
        releaseCamera();
        try {
            camera = Camera.open(cameraFacing);
        } catch (Exception e) {
            logError("相机打开异常");
            e.printStackTrace();
            return false;
        }
        try {
            startPreview(ratio);
            return true;
        } catch (Exception e) {
            logError("相机预览设置异常");
            e.printStackTrace();
            releaseCamera();
            return false;
        }
    }

    private void startPreview(float ratio) throws Exception {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters == null) {
            throw new Exception("相机参数获取异常");
        }

        // CameraHelper picks the size; if no size fits the ratio, setup aborts, and openCamera
        // catches that.
        previewSize = CameraHelper.findPreviewSizeByRatio(parameters, ratio);
        if (previewSize == null) {
            throw new IllegalStateException("Preview size not found");
        }
        logInfo("preview size width=" + previewSize.width + " height=" + previewSize.height);
        parameters.setRecordingHint(true);
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        CameraHelper.applyPreviewFormat(parameters);
        // cameraFacing is also the id passed to Camera.open, so getCameraId returns it.
        cameraId = cameraFacing;
        CameraHelper.adjustDisplayOrientation(camera);

        // Parameters go in before the texture is attached, and a buffer is queued before preview
        // starts, so the first frame already has a buffer.
        camera.setParameters(parameters);
        camera.setPreviewTexture(surfaceTexture);
        byte[] frameBuffer = new byte[calcFrameSize(previewSize, parameters.getPreviewFormat())];
        camera.addCallbackBuffer(frameBuffer);
        camera.startPreview();

        // 启动自动聚焦
        startMotionDetection();
    }

    /**
     * CameraHelper builds the area from the touch point and the full screen size; any failure
     * below is swallowed, so focusing is best effort.
     */
    public void focusAt(int x, int y, int length) {
        if (camera == null || previewSize == null) return;

        // 坐标转换
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        Camera.Area focusArea = CameraHelper.createFocusArea(x, y, screen.widthPixels, screen.heightPixels, 1.0f);

        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Devices reporting no focus areas are left unchanged. A running focus is cancelled before
        // the new area is applied, then one focus pass starts with no callback.
        if (parameters.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> areas = new ArrayList<>(2);
            areas.add(focusArea);
            try {
                parameters.setFocusAreas(areas);

                camera.cancelAutoFocus();
                camera.setParameters(parameters);
                camera.autoFocus(null);
            } catch (Exception e) {
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    public boolean openCameraByFacing(SurfaceTexture surfaceTexture, float ratio) {
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            return openBackCamera(surfaceTexture, ratio);
        } else {
            return openFrontCamera(surfaceTexture, ratio);
        }
    }

    public boolean openBackCamera(SurfaceTexture surfaceTexture, float ratio) {
        // Keeps the camera only if it is already the back one with a preview whose height / width
        // exactly equals ratio as a float, e.g. 720 / 1280 = 0.5625 for 9 / 16f; any other value
        // reopens it.
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                && camera != null && previewSize != null
                && previewSize.height * 1.0f / previewSize.width == ratio) {
            return true;
        }
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
        this.surfaceTexture = surfaceTexture;
        return openCamera(ratio);
    }

    public boolean openFrontCamera(SurfaceTexture surfaceTexture, float ratio) {
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT
                && camera != null && previewSize != null
                && previewSize.height * 1.0f / previewSize.width == ratio) {
            return true;
        }
        cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        this.surfaceTexture = surfaceTexture;
        return openCamera(ratio);
    }

    /**
     * The target facing always differs from the current one, so the guard in the open method fails
     * and the camera is reopened.
     */
    public boolean switchCamera(SurfaceTexture surfaceTexture, float ratio) {
        if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            return openFrontCamera(surfaceTexture, ratio);
        } else {
            return openBackCamera(surfaceTexture, ratio);
        }
    }

    // ---------------------------------------------------------------------------------------------
    public boolean setFlashOn(boolean flashOn) {
        if (camera == null) return false;
        try {
            Camera.Parameters parameters = camera.getParameters();
            String flashMode = flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isFlashOn() {
        if (camera == null) return false;
        try {
            Camera.Parameters parameters = camera.getParameters();
            String flashMode = parameters.getFlashMode();
            return Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Gives the bytes for one frame: 1280 × 720 at 12 bits per pixel (NV21) is 1,382,400. An
     * unknown format yields -1 bits and a negative size, so the allocation throws and openCamera
     * releases the camera.
     */
    private int calcFrameSize(Camera.Size previewSize, int previewFormat) {
        int frameWidth = previewSize.width;
        int frameHeight = previewSize.height;
        int bitsPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
        return frameWidth * frameHeight * bitsPerPixel / 8;
    }

    // ---------------------------------------------------------------------------------------------
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraId() {
        return cameraId;
    }

    public boolean isFrontCamera() {
        return cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    // ---------------------------------------------------------------------------------------------
    private void createMotionDetector() {
        // Every movement the detector reports triggers a cancel and a fresh autofocus pass, run on
        // the detector's sensor thread.
        motionDetector = new MotionDetector();
        motionDetector.setListener(this::autoFocusOnce);
    }

    private void autoFocusOnce() {
        if (camera == null) return;
        try {
            camera.cancelAutoFocus();
            camera.autoFocus(null);
        } catch (Exception e) {
        }
    }

    private void startMotionDetection() {
        if (motionDetector == null) {
            createMotionDetector();
        }
        motionDetector.start();
    }

    /**
     * The detector is dropped, so the next start builds a new one.
     */
    private void stopMotionDetection() {
        if (motionDetector != null) {
            motionDetector.stop();
            motionDetector = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    public void release() {
        // Stops motion-triggered focusing before the camera is released.
        stopMotionDetection();
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            try {
                camera.setPreviewCallbackWithBuffer(null);
                camera.addCallbackBuffer(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void logError(String info) {
        Log.e(logTag, info);
    }
    private void logInfo(String info) {
        Log.i(logTag, info);
    }
}
