/*
 * Decodes the first video track of a file with MediaCodec onto a Surface over a SurfaceTexture
 * bound to the caller's texture, and latches frames on its own thread. The constructor captures
 * the current EGL context, so it must run where the renderer's context is current; decodeLoop then
 * makes a shared context current on a 1×1 pbuffer so updateTexImage can update that texture.
 * Looping playback sleeps to match presentation times and rewinds at end of stream, while
 * startFrame decodes up to one wanted frame and stops. release ends the thread and frees the
 * surface, texture and extractor.
 */
package com.prilaren.indie.media.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.util.Log;
import android.view.Surface;

import com.prilaren.indie.media.gl.EglCore;
import com.prilaren.indie.media.gl.EglSurface;
import com.prilaren.indie.util.ResultCallback;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays an effect video in a loop into an external texture of the renderer's context, at the
 * video's own pace. It is made on the renderer's GL thread; its own thread shares that context to
 * latch each frame (updateTexImage), then reports the request id.
 */
public class VideoDecoder2 {
    private static final String TAG = "VideoDecoder2";
    /**
     * Timeout in microseconds, 10 ms, for each dequeue call, so the loop rechecks running often.
     */
    private static final long TIMEOUT_US = 10000;

    private final MediaExtractor extractor;
    private final MediaFormat format;
    private final EGLContext sharedContext;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    /**
     * Guards frameAvailable, which the SurfaceTexture listener sets and awaitFrame on the decode
     * thread consumes.
     */
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private int width, height;
    private volatile boolean running;
    private Thread thread;
    /**
     * Presentation time in microseconds of the single frame wanted; -1 means loop normally.
     */
    private long stillUs = -1;

    public VideoDecoder2(String path, int texture) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(path);
        MediaFormat videoFormat = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat trackFormat = extractor.getTrackFormat(i);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            // Only the first video track is selected, so readSampleData returns video samples
            // only.
            if (mime != null && mime.startsWith("video/")) {
                extractor.selectTrack(i);
                videoFormat = trackFormat;
                break;
            }
        }
        if (videoFormat == null) {
            extractor.release();
            throw new IOException("no video track in " + path);
        }
        format = videoFormat;
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // A rotation of 90 or 270 swaps width and height so they describe the shown picture; for
        // example 1920×1080 with rotation 90 reports 1080×1920.
        if (format.containsKey(MediaFormat.KEY_ROTATION)
                && format.getInteger(MediaFormat.KEY_ROTATION) % 180 != 0) {
            int w = width;
            width = height;
            height = w;
        }
        // Taken from the calling thread, which is why the constructor must be called with the
        // renderer's context current.
        sharedContext = EGL14.eglGetCurrentContext();
        surfaceTexture = new SurfaceTexture(texture);
        // The listener only records that a frame is pending and wakes awaitFrame; the frame itself
        // is latched on the decode thread.
        surfaceTexture.setOnFrameAvailableListener(st -> {
            synchronized (frameLock) {
                frameAvailable = true;
                frameLock.notifyAll();
            }
        });
        surface = new Surface(surfaceTexture);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Starts looping; onFrame (may be null) hears requestId after every frame latched.
     */
    public void start(int requestId, ResultCallback<Integer> onFrame) {
        running = true;
        // onFrame is called on this decode thread, not on the caller's thread.
        thread = new Thread(() -> decodeLoop(requestId, onFrame), TAG);
        thread.start();
    }

    /**
     * Latches the one frame at frameUs (the first at or after it) instead of looping; onFrame
     * hears requestId once.
     */
    public void startFrame(long frameUs, int requestId, ResultCallback<Integer> onFrame) {
        stillUs = frameUs;
        start(requestId, onFrame);
    }

    private void decodeLoop(int requestId, ResultCallback<Integer> onFrame) {
        EglCore core = null;
        EglSurface pbuffer = null;
        MediaCodec decoder = null;
        try {
            // A context shared with the renderer and made current on a 1×1 pbuffer lets
            // updateTexImage on this thread update the renderer's texture.
            core = new EglCore(sharedContext, 0);
            pbuffer = new EglSurface(core, 1, 1);
            pbuffer.makeCurrent();
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, surface, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean still = stillUs >= 0;
            if (still) {
                // Seeking to the sync frame before the target lets the decoder build up to it; the
                // frames before stillUs are decoded but not rendered.
                extractor.seekTo(stillUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
            long loopStartNs = System.nanoTime();
            boolean inputDone = false;
            while (running) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (out < 0) {
                    continue;
                }
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Milliseconds until this frame is due since the loop started; for example a frame
                // at 500000 µs after 300 ms waits 200 ms. Late frames wait not at all, and a still
                // frame never waits.
                long waitMs = (info.presentationTimeUs * 1000 - (System.nanoTime() - loopStartNs)) / 1000000;
                if (waitMs > 0 && !still) {
                    Thread.sleep(waitMs);
                }
                // Only buffers with data are rendered, and for a still frame only those at or
                // after stillUs; releasing with false drops the frame without drawing it.
                boolean render = info.size > 0 && (!still || info.presentationTimeUs >= stillUs);
                decoder.releaseOutputBuffer(out, render);
                // awaitFrame waits up to 100 ms for the frame to reach the SurfaceTexture; on
                // timeout the frame is not latched and onFrame hears nothing.
                if (render && awaitFrame()) {
                    surfaceTexture.updateTexImage();
                    if (onFrame != null) {
                        onFrame.result(requestId);
                    }
                    // A still request ends after its first latched frame.
                    if (still) {
                        break;
                    }
                }
                // At end of stream a still request stops even if no frame reached stillUs; a loop
                // rewinds the extractor, flushes the codec and resets the clock so presentation
                // times count from zero again.
                if (end) {
                    if (still) {
                        break;
                    }
                    // Loop from the start.
                    extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                    decoder.flush();
                    inputDone = false;
                    loopStartNs = System.nanoTime();
                }
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            // Any other error ends the thread with a log line; the finally block below still frees
            // the codec and the EGL objects.
            Log.e(TAG, "decode failed: " + e);
        } finally {
            // Runs on every exit, including the interrupt from release; stop may throw after a
            // codec failure, and release is still called.
            if (decoder != null) {
                try {
                    decoder.stop();
                } catch (RuntimeException ignored) {
                }
                decoder.release();
            }
            if (pbuffer != null) {
                pbuffer.release();
            }
            if (core != null) {
                core.release();
            }
        }
    }

    /**
     * Waits at most 100 ms once, then clears the flag so each frame is latched once; returns
     * whether a frame had arrived.
     */
    private boolean awaitFrame() throws InterruptedException {
        synchronized (frameLock) {
            if (!frameAvailable) {
                frameLock.wait(100);
            }
            boolean available = frameAvailable;
            frameAvailable = false;
            return available;
        }
    }

    /**
     * Stops the loop, interrupts any sleep or wait, and waits up to 500 ms for the thread before
     * freeing the surface, the SurfaceTexture and the extractor.
     */
    public void release() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(500);
            } catch (InterruptedException ignored) {
            }
            thread = null;
        }
        surface.release();
        surfaceTexture.release();
        extractor.release();
    }
}
