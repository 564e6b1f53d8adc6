// Stand-in for OpenCV's Android camera view base (not in Debian's OpenCV jar): only the members this app calls.
package org.opencv.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.core.Mat;

/**
 * A SurfaceView that connects its camera source while it is enabled and its surface exists, and
 * hands each delivered frame to the listener. Drawing is left to the subclass.
 */
public abstract class CameraBridgeViewBase extends SurfaceView implements SurfaceHolder.Callback {

    protected int frameWidth;
    protected int frameHeight;

    private CvCameraListener listener;
    private boolean enabled;
    private boolean surfaceExists;
    private boolean started;

    public CameraBridgeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setCvCameraListener(CvCameraListener listener) {
        this.listener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (this) {
            surfaceExists = true;
        }
        updateState();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (this) {
            surfaceExists = true;
        }
        updateState();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this) {
            surfaceExists = false;
        }
        updateState();
    }

    public void enableView() {
        synchronized (this) {
            enabled = true;
        }
        updateState();
    }

    public void disableView() {
        synchronized (this) {
            enabled = false;
        }
        updateState();
    }

    /**
     * Forgets the surface, so the source stays stopped until a new surface is created.
     */
    public void releaseSurface() {
        synchronized (this) {
            surfaceExists = false;
        }
        updateState();
    }

    private void updateState() {
        boolean start;
        boolean stop;
        synchronized (this) {
            boolean shouldRun = enabled && surfaceExists;
            start = shouldRun && !started;
            stop = !shouldRun && started;
            started = shouldRun;
        }
        if (start && connectCamera(getWidth(), getHeight()) && listener != null) {
            listener.onCameraStarted(frameWidth, frameHeight);
        }
        if (stop) {
            disconnectCamera();
            if (listener != null) {
                listener.onCameraStopped();
            }
        }
    }

    /**
     * Passes a frame to the listener; the Mat it returns is not drawn here.
     */
    protected void deliverFrame(CvCameraViewFrame frame) {
        if (listener != null) {
            listener.onCameraCvFrame(frame);
        }
    }

    protected abstract boolean connectCamera(int width, int height);

    protected abstract void disconnectCamera();

    public interface CvCameraViewFrame {
        Mat gray();
    }

    public interface CvCameraListener {
        void onCameraStarted(int width, int height);

        void onCameraStopped();

        Mat onCameraCvFrame(CvCameraViewFrame inputFrame);
    }
}
