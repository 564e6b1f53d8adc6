/*
 * Holds one camera frame Mat and hands out its top height rows as the gray view. Each gray() call
 * releases the previous view before making a new one, and release() frees only that view, not the
 * frame Mat passed in.
 */
package com.prilaren.indie.media.vision;

import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Mat;

/**
 * One NV21 camera frame held in a Mat of height * 1.5 rows; gray() is its luma plane.
 */
public class FrameTexture implements CameraBridgeViewBase.CvCameraViewFrame {
    private final Mat yuvFrame;
    private final int width;
    private final int height;
    private final int cameraId;
    private Mat gray;

    public FrameTexture(Mat yuvFrame, int width, int height, int cameraId) {
        this.yuvFrame = yuvFrame;
        this.width = width;
        this.height = height;
        this.cameraId = cameraId;
    }

    @Override
    public Mat gray() {
        if (gray != null) {
            gray.release();
        }
        // The submat shares memory with yuvFrame, so the gray view is only usable while that frame
        // Mat is alive.
        gray = yuvFrame.submat(0, height, 0, width);
        return gray;
    }

    public void release() {
        if (gray != null) {
            gray.release();
            gray = null;
        }
    }
}
