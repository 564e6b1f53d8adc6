package com.prilaren.indie.util;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;

import java.util.List;

/**
 * Choices made when opening the legacy camera: preview size, format, orientation, focus area.
 */
public class CameraHelper {
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final float RATIO_TOLERANCE = 0.01f;

    /**
     * The largest supported preview size (width at most 1920) whose height / width equals ratio;
     * without one, the size whose ratio is nearest (larger area on ties). Null when the camera
     * lists no sizes.
     */
    public static Camera.Size findPreviewSizeByRatio(Camera.Parameters parameters, float ratio) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return parameters.getPreviewSize();
        }
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (size.width > MAX_PREVIEW_WIDTH) {
                continue;
            }
            float diff = Math.abs(size.height * 1f / size.width - ratio);
            if (diff < RATIO_TOLERANCE) {
                diff = 0f;
            }
            if (best == null || diff < bestDiff
                    || (diff == bestDiff && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best != null ? best : sizes.get(0);
    }

    /**
     * Asks for NV21 frames (the preview callback's YUV layout) when the camera offers them;
     * returns the format set.
     */
    public static int applyPreviewFormat(Camera.Parameters parameters) {
        List<Integer> formats = parameters.getSupportedPreviewFormats();
        if (formats == null || formats.contains(ImageFormat.NV21)) {
            parameters.setPreviewFormat(ImageFormat.NV21);
        }
        return parameters.getPreviewFormat();
    }

    /**
     * The app is portrait only, so the landscape sensor image is turned by 90 degrees.
     */
    public static void adjustDisplayOrientation(Camera camera) {
        camera.setDisplayOrientation(90);
    }

    /**
     * A focus area around a point of the portrait view of the given size, in the sensor's
     * -1000..1000 space: the view is the preview turned by 90 degrees, so view y runs along sensor
     * x. The area is 200 units wide times coefficient, kept inside the sensor.
     */
    public static Camera.Area createFocusArea(int x, int y, int viewWidth, int viewHeight, float coefficient) {
        int sensorX = (int) (y * 2000f / viewHeight - 1000);
        int sensorY = (int) ((1f - x * 1f / viewWidth) * 2000f - 1000);
        int half = (int) (100 * coefficient);
        int left = clamp(sensorX - half, -1000, 1000 - 2 * half);
        int top = clamp(sensorY - half, -1000, 1000 - 2 * half);
        return new Camera.Area(new Rect(left, top, left + 2 * half, top + 2 * half), 800);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
