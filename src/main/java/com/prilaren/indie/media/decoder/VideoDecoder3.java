/*
 * Plays one media item, either a video file or a still image held for a set duration, into a
 * texture-backed SurfaceTexture, and mixes its audio and any added sounds through AudioMixer.
 * Callers run setMedia, then bindOutputTexture, optionally setRange and addSound, then
 * startDecoding, which runs a decode loop on a background thread and reports frames, audio,
 * progress and loop events through DecodeCallback. onFrameAvailable tags each texture frame with a
 * time, read from the decoder directly or from the timestamps queue that onOutputBuffer or
 * decodeImageFrames fill. In the looping video mode a second background thread, feedAudio, reads
 * mixed audio from the first decoded frame onward, while the segment and image modes interleave
 * audio reads with frames. The volatile stopped and decoding flags are shared across these
 * threads, and release frees the decoder, mixer, bitmap and surfaces.
 */
package com.prilaren.indie.media.decoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.util.Log;
import android.view.Surface;

import com.prilaren.indie.bean.MediaInfo;
import com.prilaren.indie.jni.AudioMixer;
import com.prilaren.indie.jni.SoundInfo;
import com.prilaren.indie.media.MediaType;
import com.prilaren.indie.util.BitmapUtil;
import com.prilaren.utils.ThreadUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Listens for frames landing in the bound SurfaceTexture and receives each decoded output buffer,
 * whose boolean result it sets from the playback window.
 */
public class VideoDecoder3 implements SurfaceTexture.OnFrameAvailableListener, VideoDecoder.BufferCallback {

    /**
     * Set by setMedia; most public methods dereference it, so setMedia must run first.
     */
    private MediaInfo mediaInfo;

    /**
     * Set only for VIDEO media; null for images and after release, which the decode paths check.
     */
    private VideoDecoder decoder;
    private Bitmap bitmap;

    private int videoWidth;
    private int videoHeight;

    /**
     * Used only for IMAGE_VIDEO: the bitmap is drawn with a Canvas onto inputSurface, which feeds
     * surfaceTexture and so the bound texture.
     */
    private Surface inputSurface;
    private SurfaceTexture surfaceTexture;

    /**
     * Playback window in microseconds, reset to the full length by setMedia; audio and progress
     * outside it are withheld.
     */
    private long startTime;
    private long endTime;
    private long durationUs;
    /**
     * Advanced one frame length per image frame; seekTo clamps it into the window.
     */
    private long currentTime; // 目前仅图片使用

    /**
     * releaseAudio can destroy and null the mixer from another thread, so reads take audioLock and
     * check for null again inside it.
     */
    private AudioMixer audioMixer;
    private List<SoundInfo> sounds;
    /**
     * The media file's own audio track; null when there is none, and clearSounds keeps the mixer
     * only while it is set.
     */
    private SoundInfo currentSound;
    private final Object audioLock = new Object();

    /**
     * feedAudio notifies on it when it exits; waitForAudioThread waits on it for at most 50 ms.
     */
    private final Object decodeLock = new Object();
    /**
     * Guards frameReady, which keeps feedAudio waiting until the first frame of a pass is decoded.
     */
    private final Object frameLock = new Object();
    /**
     * Gives each SoundInfo a distinct id, which deleteSound uses later.
     */
    private int soundCounter = 0;
    /**
     * At 25 frames per second each image frame lasts 1,000,000 / 25 = 40,000 µs.
     */
    private int frameRate = 25;
    private DecodeCallback callback;
    /**
     * Set to true to end feedAudio's read loop; reset to false by startAudioFeed at the start of
     * each pass.
     */
    private boolean audioFinished = true;
    private boolean frameReady;

    /**
     * Frame times shared between the decode thread and onFrameAvailable; access is locked on the
     * list itself.
     */
    private List<Long> timestamps = new LinkedList<>();
    /**
     * True in the segment and image modes, where frame times come from the queue, and false in the
     * video loop mode, where they come from the decoder.
     */
    private boolean useTimestamps;

    /**
     * Written by callers and by the decode threads; every frame loop checks it at the top of each
     * step.
     */
    private volatile boolean stopped = true;
    private volatile boolean decoding = false;

    /**
     * Wall-clock milliseconds of the last backward seek in seekFrame.
     */
    private long lastSeekTime = 0;

    /**
     * Reads the size and duration from the decoder or the bitmap and resets the window to the
     * whole length. For a video with an audio track, the file's own track is added to the mixer as
     * currentSound starting at time 0. Any other media type throws IllegalArgumentException. An
     * existing mixer is reused rather than destroyed.
     */
    public void setMedia(MediaInfo mediaInfo, boolean muteAudio) {
        this.mediaInfo = mediaInfo;

        if (mediaInfo.mediaType == MediaType.VIDEO) {
            decoder = new VideoDecoder(MediaType.VIDEO,
                    mediaInfo.mediaPath,
                    muteAudio);
            decoder.setBufferCallback(this);

            videoWidth = decoder.getWidth();
            videoHeight = decoder.getHeight();
            durationUs = decoder.getDurationUs();

            startTime = 0;
            endTime = durationUs;

            //初始化音频
            if (decoder.hasAudioTrack()) {
                if (audioMixer == null) {
                    audioMixer = new AudioMixer();
                }
                // The id comes from soundCounter, so it cannot clash with ids given out by
                // addSound.
                currentSound = new SoundInfo(soundCounter++,
                        mediaInfo.mediaPath,
                        0,
                        0,
                        mediaInfo.volume,
                        1.0f,
                        false,
                        false,
                        durationUs);
                audioMixer.addSound(currentSound);
            }

        } else if (mediaInfo.mediaType == MediaType.IMAGE_VIDEO) {
            // The bitmap's pixel size becomes the video size, and the duration comes from
            // mediaInfo because a still image has none of its own.
            bitmap = BitmapUtil.decodeFile(mediaInfo.mediaPath);
            videoWidth = bitmap.getWidth();
            videoHeight = bitmap.getHeight();
            durationUs = mediaInfo.durationUs;

            startTime = 0;
            endTime = durationUs;
        } else {
            throw new IllegalArgumentException("不支持的媒体类型");
        }
    }

    /**
     * Adds an extra sound to the mix and keeps it in sounds so clearSounds can delete it later;
     * currentSound is not in that list. Both collections are created lazily. The method is
     * synchronized on this, as are the frame loops, so a call made during a pass waits until that
     * pass returns.
     */
    public synchronized void addSound(String soundPath, long beginTimeUs, long srcBeginTimeUs, long durationUs, float volume) {
        if (audioMixer == null) {
            audioMixer = new AudioMixer();
        }
        if (sounds == null) {
            sounds = new LinkedList<>();
        }
        int id = soundCounter++;
        SoundInfo soundInfo = new SoundInfo(
                id,
                soundPath,
                beginTimeUs,
                srcBeginTimeUs,
                volume,
                1f,
                false,
                false,
                durationUs);
        audioMixer.addSound(soundInfo);
        sounds.add(soundInfo);
    }

    /**
     * Deletes each added sound by id under audioLock; if the mixer is already gone the loop stops
     * early but the list is still cleared. The mixer itself is destroyed only when the file has no
     * own track, since then nothing is left to mix.
     */
    public synchronized void clearSounds() {
        if (sounds != null && sounds.size() > 0) {
            for (SoundInfo sound : sounds) {
                synchronized (audioLock) {
                    if (audioMixer != null) {
                        audioMixer.deleteSound(sound.id);
                    } else {
                        break;
                    }
                }
            }
            sounds.clear();
        }
        if (currentSound == null) {
            releaseAudio();
        }
    }

    /**
     * Changes only the file's own track and does nothing when there is no mixer or no such track.
     */
    public void setSoundVolume(float volume) {
        if (audioMixer == null || audioMixer.getAudioCount() == 0 || currentSound == null) {
            return;
        }
        currentSound.volume = volume;
        audioMixer.updateSound(currentSound);
    }

    /**
     * Must follow setMedia. For video, the texture id and this listener go to the decoder; for an
     * image, a SurfaceTexture is built on the texture, sized to the bitmap and wrapped in
     * inputSurface, so decodeImageFrames can draw into it.
     */
    public void bindOutputTexture(int textureId) throws IOException {
        if (mediaInfo.mediaType == MediaType.VIDEO) {
            decoder.initDecoder(textureId, this);
        } else if (mediaInfo.mediaType == MediaType.IMAGE_VIDEO) {
            surfaceTexture = new SurfaceTexture(textureId);
            surfaceTexture.setOnFrameAvailableListener(this);
            surfaceTexture.setDefaultBufferSize(videoWidth, videoHeight);

            inputSurface = new Surface(surfaceTexture);
            if (inputSurface == null) {
                throw new RuntimeException("Surface create failed!");
            }
        }
    }

    public void setCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    /**
     * True when the mixer holds any sound, whether the own track or an added one.
     */
    public boolean hasAudio() {
        return audioMixer != null && audioMixer.getAudioCount() > 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public long getDuration() {
        return durationUs;
    }

    /**
     * Returns -1 for images and after release, when no decoder exists.
     */
    public int getDecoderWidth() {
        if (decoder == null) {
            return -1;
        }
        return decoder.getWidth();
    }

    public int getDecoderHeight() {
        if (decoder == null) {
            return -1;
        }
        return decoder.getHeight();
    }

    /**
     * 设置起止时间
     *
     * @param startUs 开始时间 微秒
     * @param endUs   结束时间 微秒
     */
    public void setRange(long startUs, long endUs) {
        // Clamps both ends into [0, durationUs]; for example setRange(-5, 10,000,000) on a
        // 4,000,000 µs clip gives 0 to 4,000,000. The order of the ends is not checked here, but
        // decodeOnThread logs and returns when startTime >= endTime.
        startTime = Math.max(0, startUs);
        endTime = Math.min(durationUs, endUs);
    }

    public void setEndTime(long endTime) {
        // Stored as given, without the clamping setRange applies.
        this.endTime = endTime;
    }

    /**
     * 微秒
     *
     * @param startUs 开始时间 微秒
     */
    public void setStartTime(long startUs) {
        // Stored as given, without the clamping setRange applies.
        this.startTime = startUs;
    }

    public void stopDecoding() {
        // Only sets the flag; the loop notices at its next check, so a running sleep or decode
        // finishes first, and onStop then fires on the decode thread.
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public void startDecoding(float speed, boolean hasAudio, boolean segment) {
        // A delay of -1 selects pacing by the media timestamps instead of a fixed delay.
        startDecodingWithDelay(speed, -1, hasAudio, segment);
    }

    public void startDecodingWithDelay(float speed, long delayUs, boolean hasAudio, boolean segment) {
        // Returns at once; the pass runs on a background thread. A speed of 0 means as fast as
        // possible, segment picks a single pass with a timestamp queue, and hasAudio decides
        // whether the pass repeats.
        ThreadUtil.runBackground(() -> decodeOnThread(segment, speed, delayUs, hasAudio));
    }

    /**
     * Chooses the loop for the media type and mode; exceptions are printed and swallowed, so a
     * failure sends no callback.
     */
    private void decodeOnThread(boolean segment, float speed, long delayUs, boolean hasAudio) {
        if (startTime >= endTime) {
            logError("startDecode error: startTime >= endTime");
            return;
        }

        if (mediaInfo.mediaType == MediaType.VIDEO) {
            if (decoder == null) {
                logError("startDecode: decoder is null");
                return;
            }
            try {
                if (segment) {
                    decodeVideoSegment(speed, delayUs);
                } else {
                    decodeVideoLoop(speed, delayUs, hasAudio);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mediaInfo.mediaType == MediaType.IMAGE_VIDEO) {
            if (durationUs <= 0) {
                logError("startDecode error startTime=endTime");
                return;
            }
            try {
                decodeImageLoop(speed, delayUs, hasAudio);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each pass draws frames from currentTime to the end, then after a 200 ms pause seeks back to
     * startTime and repeats while hasAudio is true; with false it runs once and sends onComplete.
     * A stop seen right after a pass sends onStop, but a stop seen after the pause breaks out and
     * sends onComplete.
     */
    private void decodeImageLoop(float speed, long delayUs, boolean hasAudio) throws InterruptedException {
        useTimestamps = true;
        decoding = true;

        do {
            if (callback != null) {
                callback.onLoopStart();
            }

            decodeImageFrames(speed, delayUs);
            //外界停止解码
            if (stopped) {
                decoding = false;
                if (callback != null) {
                    callback.onStop();
                }
                return;
            }

            Thread.sleep(200);
            if (stopped) {
                break;
            }

            // Puts currentTime back at startTime and prepares the mixer again.
            seekTo(startTime);
            if (callback != null) {
                callback.onLoop();
            }
        } while (hasAudio);

        //解码完毕
        stopped = true;
        decoding = false;
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * For each frame step it clears the surface and draws the bitmap, records currentTime as the
     * single queued timestamp, sends mixed audio up to that time, reports progress, then sleeps to
     * keep pace and advances one frame.
     */
    private synchronized void decodeImageFrames(float speed, long delayUs) {
        if (speed == 0) {
            speed = -1.0f;
        }
        long frameUs = 1000000 / frameRate;
        long startFrameNs = this.currentTime * 1000;
        // Media time runs speed times as fast as the wall clock, so the origin is scaled too.
        long startTimeNs = System.nanoTime() - (long) (startFrameNs / speed);

        // Audio position in samples at 44,100 per second: a currentTime of 2,000,000 µs gives
        // 88,200, so audio resumes where the picture is.
        int audioTotalSamples = (int) (this.currentTime * 44100L / 1000000L);

        stopped = false;
        timestamps.clear();
        // The list holds one slot that set(0) replaces each frame, so onFrameAvailable in image
        // mode always reads the latest time.
        timestamps.add(0, this.currentTime);

        while (!stopped && this.currentTime <= durationUs) {
            //渲染到surface
            if (inputSurface == null) {
                logError("ImageInputSurface is null");
                return;
            }
            if (bitmap == null || bitmap.isRecycled()) {
                logError("Image bitmap is null");
                return;
            }

            try {
                // The whole surface is locked and cleared first, so transparent parts of the
                // bitmap do not keep the earlier frame; a drawing error is printed and the step
                // goes on.
                Canvas canvas = inputSurface.lockCanvas(null);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(bitmap, 0, 0, null);
                inputSurface.unlockCanvasAndPost(canvas);

            } catch (Exception e) {
                e.printStackTrace();
            }

            synchronized (timestamps) {
                timestamps.set(0, this.currentTime);
            }

            //读取音频
            if (audioMixer != null && audioMixer.getAudioCount() > 0) {
                // Reads audio until its clock passes the frame time. Each four bytes count as one
                // sample, so a 4,096-byte read adds 1,024 samples and moves audioTime by 1,024 ×
                // 1,000,000 / 44,100 = 23,219 µs.
                long audioTime = audioTotalSamples * 1000000L / 44100L;

                while (audioTime <= this.currentTime && !stopped) {
                    byte[] bytes;
                    synchronized (audioLock) {
                        if (audioMixer == null) {
                            bytes = null;
                        } else {
                            bytes = audioMixer.readNextFrame(audioTime);
                        }
                    }
                    if (bytes != null && bytes.length > 0) {
                        int bytesSamples = bytes.length / 4;
                        audioTotalSamples += bytesSamples;
                        //范围外的音频也要读取、以推进audioTotalSamples
                        if (audioTime >= startTime && audioTime <= this.endTime && callback != null) {
                            // Audio before startTime or after endTime is read only to advance the
                            // sample count and is not sent.
                            callback.onAudio(bytes, audioTime);
                        } else if (audioTime == this.currentTime) {
                            break;
                        }
                        audioTime = audioTotalSamples * 1000000L / 44100L;
                    }
                }
            }

            //回调进度
            if (callback != null) {
                // Sent on every frame, without the window check the video segment path applies.
                callback.onProgress(this.currentTime, durationUs, startTime, endTime);
            }

            //accurate
            if (speed < 0.0f) {
                //尽可能快的处理、不需要休眠
                this.currentTime += frameUs;
            } else {
                //休眠
                long interval = (long) ((this.currentTime / speed - (System.nanoTime() - startTimeNs) / 1000) / 1000);
                // Sleeps for the lead of media time over elapsed time: currentTime 1,000,000 µs at
                // speed 1 with 960,000 µs elapsed gives (1,000,000 - 960,000) / 1000 = 40 ms.
                if (interval > 0) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                this.currentTime += frameUs; //每次循环加上一帧的时间长度
            }

        }
    }

    /**
     * Resumes from the decoder's position when it is inside the window, else from startTime. Each
     * pass starts an audio feed thread, decodes frames, and waits for that thread before deciding
     * to stop, loop or finish. When looping, a stop seen after the 200 ms pause breaks out without
     * sending onStop or onComplete.
     */
    private void decodeVideoLoop(float speed, long delayUs, boolean hasAudio) throws InterruptedException {
        useTimestamps = false;
        decoding = true;

        long startTimeUs = decoder.getCurrentTimeUs();
        if (decoder.getCurrentTimeUs() < startTime || decoder.getCurrentTimeUs() >= endTime) {
            startTimeUs = startTime;
        }

        seekTo(startTimeUs);

        do {
            if (callback != null) {
                callback.onLoopStart();
            }

            //开始音频线程
            startAudioFeed();

            decodeVideoFrames(speed, delayUs);

            //确保线程已停止
            waitForAudioThread();

            //外界停止解码
            if (stopped) {
                decoding = false;
                if (callback != null) {
                    callback.onStop();
                }
                break;
            }

            //解码完当前轮、开始下一轮
            if (hasAudio && decoder != null) {
                if (callback != null) {
                    callback.onLoop();
                }

                seekTo(startTime);

                Thread.sleep(200);
                if (stopped) {
                    break;
                }
            } else {
                //只执行一轮、跳出循环
                stopped = true;
                if (callback != null) {
                    callback.onComplete();
                }
            }
        } while (hasAudio);

        decoding = false;
    }

    /**
     * Paces frames in real time for the loop mode. The queue is cleared but not filled here, since
     * useTimestamps is false and onFrameAvailable reads the decoder time directly. skipAttempts
     * lets the first step decode up to 19 extra frames while they fall outside the window; it is
     * set to 0 after each step, so later steps skip none.
     */
    private synchronized void decodeVideoFrames(float speed, long delayUs) {
        if (decoder == null) {
            logError("Video decoder is null");
            return;
        }
        if (speed == 0) {
            speed = -1.0f;
        }

        // Seeds the loop condition with the position reached by the earlier seek.
        long currentUs = decoder.getCurrentTimeUs();
        long startTimeMs = System.currentTimeMillis();
        long startTimeUs = decoder.getCurrentTimeUs();
        int skipAttempts = 20;
        boolean init = true;

        stopped = false;

        timestamps.clear();

        while (!stopped && currentUs < this.endTime && !decoder.isEndOfStream()) {
            try {
                //解码视频
                decoder.decodeNextFrame();

                //仅第一帧时跳过范围外的帧
                while (--skipAttempts > 0 && !isInRange(decoder)) {
                    decoder.decodeNextFrame();
                }

                if (init) {
                    //首帧解码后开始计时
                    init = false;
                    // The timing origin is taken after the first frame, so the seek and skip work
                    // is not counted as playback time, and notifyFrameReady then lets feedAudio
                    // start from this frame.
                    startTimeMs = System.currentTimeMillis();
                    startTimeUs = decoder.getCurrentTimeUs();

                    notifyFrameReady();
                }
            } catch (Exception e) {
                // A decode error ends the pass; decodeVideoLoop then carries on as if the pass had
                // finished.
                e.printStackTrace();
                return;
            }

            currentUs = decoder.getCurrentTimeUs();

            // Progress is sent only for frames inside the window, such as after a skip that ran
            // out of attempts.
            if (isInRange(decoder)) {
                if (callback != null) {
                    callback.onProgress(currentUs, durationUs, startTime, endTime);
                }
            }

            //accurate
            if (speed < 0.0f) {
                //快速处理、不休眠
            } else {
                //休眠
                long interval;
                // Example: start 0, current 1,000,000 µs, speed 1 and 800 ms elapsed gives 1,000 -
                // 800 = 200 ms of sleep.
                if (delayUs == -1) {
                    //延迟时间 = （视频当前时长) - （实际解码时间）
                    interval = (long) ((currentUs - startTimeUs) / 1000 / speed) - (System.currentTimeMillis() - startTimeMs);
                } else {
                    //固定延迟时间
                    interval = delayUs;
                }

                if (interval > 0) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Turns off the skipping of out-of-range frames after the first step.
            skipAttempts = 0;
        }
    }

    private void waitForAudioThread() {
        // Ends feedAudio's read loop and wakes it if it is still waiting, then waits at most 50 ms
        // for its notify; if feedAudio notifies before this wait begins, the wait runs to its time
        // limit.
        audioFinished = true;
        // Wakes feedAudio if it still waits because the pass ended before a first frame.
        notifyFrameReady();

        synchronized (decodeLock) {
            try {
                decodeLock.wait(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyFrameReady() {
        // Setting the flag under the lock means a waiter that checks it after this point does not
        // wait.
        synchronized (frameLock) {
            frameReady = true;
            frameLock.notifyAll();
        }
    }

    private void startAudioFeed() {
        // Without any sound no thread is started, and waitForAudioThread later waits out its 50
        // ms.
        if (audioMixer == null || audioMixer.getAudioCount() == 0) {
            return;
        }

        // Both flags are reset before the thread starts, so the new thread waits for this pass's
        // first frame.
        audioFinished = false;
        frameReady = false;

        ThreadUtil.runBackground(this::feedAudio);
    }

    /**
     * Prepares the mixer at the first frame's time, then reads mixed audio without sleeping,
     * stamping each read with the offset plus the samples read so far, and forwards reads inside
     * the window. On exit it notifies decodeLock.
     */
    private void feedAudio() {
        //等待帧
        synchronized (frameLock) {
            try {
                // Blocks until notifyFrameReady runs after the first decoded frame, unless it ran
                // already or the pass ended without a frame. The offset read next is therefore the
                // time of that frame, and audio starts aligned with it.
                while (!frameReady && !audioFinished) {
                    // A loop rather than a single wait, so a wake-up that comes before either flag
                    // is set sends it back to wait.
                    frameLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A pass that ended before any frame leaves audioFinished true, and nothing is read.
        if (audioMixer == null || audioFinished) {
            return;
        }
        // The local copy keeps the reference used below the same even if release sets the field to
        // null.
        VideoDecoder videoDecoder = decoder;
        if (videoDecoder == null) {
            return;
        }

        try {
            long ptsOffsetUs = videoDecoder.getCurrentTimeUs();
            int audioTotalSamples = 0;
            float sampleRate = 44100.0f;

            synchronized (audioLock) {
                if (audioMixer == null) {
                    return;
                }
                audioMixer.prepare(ptsOffsetUs);
            }

            while (!audioFinished && audioMixer != null && decoder != null) {
                // Example: offset 3,000,000 µs and 44,100 samples read give 1,000,000 + 3,000,000
                // = 4,000,000 µs.
                long pts = audioTotalSamples * 1000000L / (long) sampleRate + ptsOffsetUs;
                // Once pts reaches durationUs nothing more is read; the loop then runs until
                // audioFinished is set.
                if (pts < durationUs && audioMixer != null) {
                    byte[] bytes;
                    synchronized (audioLock) {
                        if (audioMixer == null) {
                            break;
                        }
                        bytes = audioMixer.readNextFrame(pts);
                    }
                    // An empty read does not advance the sample count, so the next try asks for
                    // the same pts.
                    if (bytes == null || bytes.length <= 0) {
                        continue;
                    }
                    int bytesSamples = bytes.length / 4;
                    audioTotalSamples += bytesSamples;
                    if (pts >= startTime && pts <= this.endTime && callback != null) {
                        callback.onAudio(bytes, pts);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        //通知循环任务、准备下一轮
        synchronized (decodeLock) {
            // Lets waitForAudioThread return before its 50 ms limit.
            decodeLock.notifyAll();
        }
    }

    /**
     * Runs one pass with useTimestamps on, so onOutputBuffer queues each in-range frame time for
     * onFrameAvailable, then sends onStop or onComplete depending on how the pass ended.
     */
    private void decodeVideoSegment(float speed, long delayUs) {
        useTimestamps = true;
        decoding = true;

        long startTimeUs = decoder.getCurrentTimeUs();
        if (decoder.getCurrentTimeUs() < startTime || decoder.getCurrentTimeUs() >= endTime) {
            startTimeUs = startTime;
        }

        seekTo(startTimeUs);

        if (callback != null) {
            callback.onLoopStart();
        }

        decodeVideoWithAudio(speed, delayUs);

        //外界停止解码
        if (stopped) {
            decoding = false;
            if (callback != null) {
                callback.onStop();
            }
            return;
        }

        //解码完毕
        stopped = true;
        decoding = false;
        if (callback != null) {
            callback.onComplete();
        }

    }

    /**
     * Decodes one frame at a time, holding back while a queued time shows the last frame has not
     * yet reached the texture. While waiting it sleeps 5 ms per check, and after more than 200
     * checks, about one second, it drops the newest queued time on each check, so a consumer that
     * stops taking frames does not halt the loop for good.
     */
    private synchronized void decodeVideoWithAudio(float speed, long delayUs) {
        if (decoder == null) {
            logError("Video decoder is null");
            return;
        }

        if (speed == 0) {
            speed = -1.0f;
        }

        long corTime = decoder.getCurrentTimeUs();

        // Sets the wall-clock origin so that elapsed nanoseconds line up with media time divided by
        // speed. With decoder time 2,000,000 µs, the origin is 2,000,000,000 ns before now, or
        // 1,000,000,000 ns at speed 2.
        long startTimeNs = System.nanoTime() - (long) (decoder.getCurrentTimeUs() * 1000 / speed);
        stopped = false;
        timestamps.clear();

        int noTimestampsTime = 0;
        // 2,000,000 µs of decoder time gives 2,000,000 × 44,100 / 1,000,000 = 88,200 samples.
        int audioTotalSamples = (int) (corTime * 44100.0f / 1000000);

        while (!stopped && corTime < endTime && !decoder.isEndOfStream()) {

            // onOutputBuffer fills the queue and onFrameAvailable empties it, so an entry here
            // means a frame is still in flight.
            if (timestamps.size() > 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (noTimestampsTime > 200) {
                    int index = timestamps.size() - 1;
                    if (index <= 0) {
                        index = 0;
                    }
                    if (index < timestamps.size() && index >= 0) {
                        synchronized (timestamps) {
                            timestamps.remove(index);
                        }
                    }
                }
                noTimestampsTime += 1;
                continue;
            }

            //解码视频
            try {
                // No output within the decoder's wait: the time hasn't moved, so nothing is
                // reported and the texture's old frame is not drawn again.
                if (!decoder.decodeNextFrame()) {
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            corTime = decoder.getCurrentTimeUs();

            //读取音频
            if (audioMixer != null && audioMixer.getAudioCount() > 0) {
                // The same read-ahead as in the image loop: audio is read until its clock passes
                // the frame time.
                long audioTime = audioTotalSamples * 1000000L / 44100;
                while (audioTime <= corTime && !stopped) {
                    byte[] bytes;
                    synchronized (audioLock) {
                        if (audioMixer == null) {
                            bytes = null;
                        } else {
                            bytes = audioMixer.readNextFrame(audioTime);
                        }
                    }
                    if (bytes != null && bytes.length > 0) {
                        audioTotalSamples += bytes.length / 4;

                        //范围外的音频也要读取、以推进audioTotalSamples
                        if (audioTime >= startTime && audioTime <= this.endTime && callback != null) {
                            // Audio outside the window is read to advance the sample count and is
                            // not sent.
                            callback.onAudio(bytes, audioTime);
                        } else if (audioTime == corTime) {
                            break;
                        }

                        audioTime = audioTotalSamples * 1000000L / 44100;
                    }
                }
            }

            // Progress is sent only for frame times inside the window.
            if (corTime >= startTime && corTime <= this.endTime) {
                //回调进度
                if (callback != null) {
                    callback.onProgress(corTime, durationUs, startTime, endTime);
                }
            }

            //accurate
            if (speed < 0.0f) {
                //尽可能快的处理、不需要休眠
            } else {
                //休眠
                long interval = 0;
                if (delayUs != -1) {
                    //固定延迟时间
                    interval = delayUs;
                } else {
                    //延迟时间 = （视频当前时长) - （实际解码时间）
                    long curTime = System.nanoTime();
                    // Lead of media time, divided by speed, over elapsed time, in ms. Example: a
                    // decoder started at 0 with corTime 1,000,000 µs and 400,000 µs elapsed gives
                    // 600 ms, or 100 ms at speed 2.
                    interval = (long) ((corTime / speed - (curTime - startTimeNs) / 1000) / 1000);
                }

                if (interval > 0) {
                    try {
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Resets the wait counter once a frame has been decoded and handled.
            noTimestampsTime = 0;
        }
    }

    public void seekTo(long seekTo) {
        // The decoder and the mixer are moved to the same time, so audio restarts with the
        // picture; errors are printed and skipped.
        if (mediaInfo.mediaType == MediaType.VIDEO && decoder != null) {
            try {
                decoder.seekTo(seekTo);
                if (audioMixer != null && audioMixer.getAudioCount() > 0) {
                    audioMixer.prepare(seekTo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (mediaInfo.mediaType == MediaType.IMAGE_VIDEO) {
            // Clamps into the window: with a window of 1,000,000 to 5,000,000, seekTo(7,000,000)
            // gives 5,000,000. The mixer is prepared at 0 only when added sounds exist.
            currentTime = Math.min(seekTo, endTime);
            currentTime = Math.max(currentTime, startTime);
            if (sounds != null && sounds.size() > 0 && audioMixer != null && audioMixer.getAudioCount() > 0) {
                audioMixer.prepare(0);
            }
        }
    }

    public long getCurrentPosition() {
        // Returns 0 once release has cleared the decoder.
        if (mediaInfo.mediaType == MediaType.VIDEO && decoder != null) {
            return decoder.getCurrentTimeUs();
        }
        if (mediaInfo.mediaType == MediaType.IMAGE_VIDEO) {
            return currentTime;
        }

        return 0;
    }

    public void seekFrame(long targetTimeUs, boolean force) {
        // Moves to a frame for scrubbing. Forward moves flush the decoder only when the gap
        // exceeds min(2 s, half the duration) and otherwise decode up to 4 frames ahead. Backward
        // moves flush unless a flush ran within the last 100 ms and force is false, then try up to
        // 3 decodes until one returns true. The mixer is then prepared at the decoder's new time.
        if (mediaInfo.mediaType == MediaType.VIDEO && decoder != null) {
            try {
                // 优化：减少不必要的seek操作
                if (decoder.getCurrentTimeUs() < targetTimeUs) {
                    // 向前移动时、距离较远才seek、否则顺序解码
                    long seekTimeThreshold = Math.min(2 * 1000000, (long) (durationUs * 0.5f));

                    // For a 3,000,000 µs clip the limit is min(2,000,000, 1,500,000) = 1,500,000,
                    // so a 1,800,000 µs jump flushes and a 1,000,000 µs jump only decodes ahead.
                    if (Math.abs(decoder.getCurrentTimeUs() - targetTimeUs) > seekTimeThreshold) {
                        decoder.seekAndFlush(targetTimeUs);
                    }

                    // 顺序解码到目标帧附近
                    int decodeAttempts = 5;
                    // The pre-decrement from 5 lets at most 4 decodes run.
                    while (--decodeAttempts > 0 && decoder.getCurrentTimeUs() < targetTimeUs) {
                        decoder.decodeNextFrame();
                    }
                } else {
                    // 向后移动多使用seek
                    // 100毫秒内的连续seek跳过、除非强制
                    long currentTimeMs = System.currentTimeMillis();
                    // Only backward moves update lastSeekTime, so forward moves do not hold back
                    // the next backward flush.
                    if (currentTimeMs - lastSeekTime > 100 || force) {
                        decoder.seekAndFlush(targetTimeUs);
                        lastSeekTime = currentTimeMs;
                    }

                    // The pre-decrement from 4 lets at most 3 decodes run.
                    int decodeAttempts = 4;
                    boolean success = false;
                    while (--decodeAttempts > 0 && !success) {
                        success = decoder.decodeNextFrame();
                    }
                }

                if (audioMixer != null && audioMixer.getAudioCount() > 0) {
                    audioMixer.prepare(decoder.getCurrentTimeUs());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both ends are inclusive.
     */
    private boolean isInRange(VideoDecoder decoder) {
        return decoder.getCurrentTimeUs() >= startTime && decoder.getCurrentTimeUs() <= endTime;
    }

    /**
     * Returns false for frames outside the window without queuing or reporting them. In the
     * segment mode the frame time is queued in decode order for onFrameAvailable to pair with the
     * texture.
     */
    @Override
    public boolean onOutputBuffer(VideoDecoder decoder, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (!isInRange(decoder)) {
            return false;
        }

        if (useTimestamps) {
            synchronized (timestamps) {
                timestamps.add(decoder.getCurrentTimeUs());
            }
        }

        if (callback != null) {
            callback.onBuffer(buffer, info);
        }

        return true;
    }

    /**
     * 输出 SurfaceTexture 当中的帧、必须 VideoDecoder3 输出到 SurfaceTexture
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // In the loop mode the frame is tagged with the decoder's current time, or -1 once the
        // decoder is gone. In the segment mode the oldest queued time is removed and used, so
        // textures pair with outputs in order. In image mode the single slot is read but kept.
        // With no time available, updateTexImage alone consumes the frame and nothing is reported.
        long currentTimeUs = -1;

        if (mediaInfo.mediaType == MediaType.VIDEO) {
            if (!useTimestamps) {
                //即时状态
                if (decoder != null) {
                    currentTimeUs = decoder.getCurrentTimeUs();
                }
            } else {
                //从时间戳队列取出当前帧的时间
                synchronized (timestamps) {
                    if (timestamps.size() <= 0) {
                        updateFrame(surfaceTexture);
                        return;
                    }
                    try {
                        currentTimeUs = timestamps.get(0);
                        timestamps.remove(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        updateFrame(surfaceTexture);
                        return;
                    }
                }
            }
        } else if (mediaInfo.mediaType == MediaType.IMAGE_VIDEO) {
            // A check outside the lock that returns early on an empty queue; the same check is
            // repeated under the lock before the read.
            if (timestamps.size() <= 0) {
                updateFrame(surfaceTexture);
                return;
            }

            synchronized (timestamps) {
                if (timestamps.size() <= 0) {
                    updateFrame(surfaceTexture);
                    return;
                }
                try {
                    currentTimeUs = timestamps.get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    updateFrame(surfaceTexture);
                    return;
                }
            }
        } else {
            return;
        }

        if (callback != null) {
            callback.onTexture(surfaceTexture, currentTimeUs);
        }

    }

    /**
     * Latches the pending image into the texture, so a frame with no report still leaves the
     * SurfaceTexture.
     */
    private void updateFrame(SurfaceTexture surfaceTexture) {
        try {
            surfaceTexture.updateTexImage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        // stopped is set before releaseResources takes the monitor, so a frame loop holding it
        // sees the flag, returns, and lets the release proceed.
        stopped = true;

        releaseResources();
    }

    /**
     * The outer check avoids locking when the mixer is already gone; the inner one, under
     * audioLock, keeps two callers from destroying it twice and lets a read in progress finish
     * first.
     */
    private void releaseAudio() {
        if (audioMixer != null) {
            synchronized (audioLock) {
                if (audioMixer == null) {
                    return;
                }
                audioMixer.destroy();
                audioMixer = null;
            }
        }
    }

    /**
     * Frees each resource once and nulls its field, so a second call does nothing; clearing
     * callback stops later events from the loops that check it.
     */
    private synchronized void releaseResources() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }

        releaseAudio();

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        callback = null;
    }

    private void logError(String error) {
        Log.e("VideoDecoder", error);
    }

    /**
     * Events come from the decode thread and, in the loop mode, onAudio from the feedAudio thread;
     * onTexture comes from the SurfaceTexture listener's thread.
     */
    public interface DecodeCallback {
        /**
         * Sent before each pass, including each repeat.
         */
        void onLoopStart();

        void onBuffer(ByteBuffer buffer, MediaCodec.BufferInfo info);

        /**
         * timestampUs is -1 when the decoder has been released in the loop mode.
         */
        void onTexture(SurfaceTexture surfaceTexture, long timestampUs);

        /**
         * Carries the mixer's bytes with a time inside the window.
         */
        void onAudio(byte[] data, long timestampUs);

        void onProgress(long currentTimeUs, long durationUs, long startTime, long endTime);

        /**
         * Sent when a pass ends without a stop request; onStop covers passes ended by stopDecoding
         * or release.
         */
        void onComplete();

        /**
         * Sent before the seek back to startTime that starts the next repeat.
         */
        void onLoop();

        void onStop();
    }

}
