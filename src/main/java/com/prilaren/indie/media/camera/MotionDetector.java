/*
 * Reports device movement from the accelerometer. start registers for events on a fresh
 * HandlerThread, and onSensorChanged, at most once per 800 ms, compares each axis with the
 * previous accepted reading and calls the listener when any axis differs by at least 0.9. The
 * listener therefore runs on that sensor thread, and stop unregisters and quits it.
 */
package com.prilaren.indie.media.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.prilaren.indie.App;

public class MotionDetector implements SensorEventListener {

    private static final String logTag = MotionDetector.class.getSimpleName();
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private OnMovedListener listener;
    private HandlerThread sensorThread;
    private Handler handler;
    private float lastX, lastY, lastZ;
    private long lastTime;

    public MotionDetector() {
        // Without an app context no sensor is used. start then does nothing, and stop only quits
        // the thread.
        if (App.appContext != null) {
            sensorManager = (SensorManager) App.appContext.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    public void start() {
        if (sensorManager != null && accelerometer != null) {
            // A registration and thread left by an earlier start are released, so repeated starts
            // don't accumulate threads.
            sensorManager.unregisterListener(this, accelerometer);
            quitSensorThread();
            sensorThread = new HandlerThread("SensorThread");
            sensorThread.start();
            Handler handler = new Handler(sensorThread.getLooper());
            this.handler = handler;
            // Events are delivered on the handler's thread at the UI rate and thinned further in
            // onSensorChanged.
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI, handler);
        }
    }

    public void stop() {
        if (sensorManager != null && accelerometer != null) {
            sensorManager.unregisterListener(this, accelerometer);
        }
        quitSensorThread();
    }

    /**
     * quit stops the looper; the reference is cleared so a later quit does nothing.
     */
    private void quitSensorThread() {
        if (sensorThread != null) {
            sensorThread.quit();
            sensorThread = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        // 每间隔一段时间检测一次
        long currentTime = System.currentTimeMillis();
        // lastTime starts at 0, so the first event always passes.
        if (currentTime - lastTime < 800) {
            return;
        }
        lastTime = currentTime;
        // Get the x,y,z values
        float currentX = event.values[0];
        float currentY = event.values[1];
        float currentZ = event.values[2];

        // The stored values start at 0, so the first accepted reading fires: a device lying flat
        // reads about 9.8 on z.
        if (Math.abs(lastX - currentX) >= 0.9F
                || Math.abs(lastY - currentY) >= 0.9F
                || Math.abs(lastZ - currentZ) >= 0.9F) {
            // 移动则触发
            if (listener != null) {
                listener.onMoved();
            }
        }
        // These are updated on every accepted reading, fired or not, so slow drift under 0.9 per
        // 800 ms never triggers.
        lastX = currentX;
        lastY = currentY;
        lastZ = currentZ;
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void setListener(OnMovedListener listener) {
        this.listener = listener;
    }

    public interface OnMovedListener {
        void onMoved();
    }
}
