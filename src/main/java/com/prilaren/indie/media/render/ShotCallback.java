package com.prilaren.indie.media.render;

import android.graphics.Bitmap;

/**
 * Receives the frame captured by CameraRenderer.requestShot (blank pixels when GL reads nothing).
 */
public interface ShotCallback {
    void onShot(Bitmap bitmap);
}
