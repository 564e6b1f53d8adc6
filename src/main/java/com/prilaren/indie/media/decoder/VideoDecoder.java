/*
 * Decodes one track of a media file with MediaExtractor and MediaCodec, rendering decoded frames
 * onto a Surface backed by a SurfaceTexture bound to a GL texture. The constructor selects the
 * first track whose mime starts with video or audio and, for video, probes the keyframe times that
 * updateSegment uses to find which keyframe span the current frame lies in. Calls go constructor,
 * initDecoder, then repeated decodeNextFrame with optional seeks, and finally release; a
 * BufferCallback decides for each frame whether it is rendered.
 */
package com.prilaren.indie.media.decoder;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.view.Surface;

import com.prilaren.indie.media.MediaType;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class VideoDecoder {
    private String path;
    protected MediaExtractor extractor;
    protected MediaCodec codec;
    protected MediaCodec.BufferInfo bufferInfo;
    private MediaFormat format;
    private boolean endOfStream;
    private long currentTimeUs;
    private long durationUs;
    private BufferCallback bufferCallback;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private List<Long> syncFrames = new LinkedList<>();
    private long segmentStartUs;
    private long segmentEndUs;
    private long firstSyncUs;
    private boolean started;
    private MediaType mediaType;
    protected int trackIndex;

    public VideoDecoder(MediaType mediaType, String filePath, boolean isScanAllFrames) {
        try {
            this.mediaType = mediaType;
            path = filePath;
            extractor = new MediaExtractor();
            extractor.setDataSource(filePath);
            trackIndex = findTrack(mediaType, extractor);
            if (trackIndex < 0) {
                throw new Exception("No track found for " + (mediaType == MediaType.VIDEO ? "video" : "audio"));
            } else {
                extractor.selectTrack(trackIndex);
                format = extractor.getTrackFormat(trackIndex);
                if (mediaType == MediaType.VIDEO) {
                    durationUs = format.getLong(MediaFormat.KEY_DURATION);
                    buildSyncFrames(isScanAllFrames);
                }
                bufferInfo = new MediaCodec.BufferInfo();
            }
        } catch (Throwable throwable) {
            // Any failure releases the extractor, then rethrow passes the original exception,
            // checked or not, to the caller unchanged.
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            throw rethrow(throwable);
        }
    }

    public void initDecoder(int textureID, SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener) throws IOException {
        surfaceTexture = new SurfaceTexture(textureID);
        surfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);
        surface = new Surface(surfaceTexture);
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        // Configured with the surface, so output goes to the SurfaceTexture and
        // onFrameAvailableListener fires for rendered frames.
        codec.configure(format, surface, null, 0);
        codec.start();
        started = true;
        // Blocks the calling thread 200 ms after start; an interrupt only cuts the pause short.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------------
    private int findTrack(MediaType mediaType, MediaExtractor extractor) {
        String mime = mediaType == MediaType.VIDEO ? "video" : "audio";
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat inputFormat = extractor.getTrackFormat(i);
            String mimeType = inputFormat.getString(MediaFormat.KEY_MIME);
            if (mimeType.startsWith(mime)) {
                return i;
            }
        }
        return -1;
    }

    private void buildSyncFrames(boolean isScanAllFrames) {
        long syncFrame;
        // Probes every 1 s, or every 100 s when not scanning all frames, taking the sync frame at
        // or before each probe. For a 5 s file with keyframes at 0 and 2.5 s, probes 0 to 4 s give
        // [0, 2.5 s], and the duration makes it [0, 2.5 s, 5 s]. Probes increase, so the list
        // stays ascending, which updateSegment's search needs.
        for (long i = 0; i < durationUs; i = i + (isScanAllFrames ? 1000000 : 100000000)) {
            extractor.seekTo(i, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            syncFrame = extractor.getSampleTime();
            if (!syncFrames.contains(syncFrame)) {
                syncFrames.add(syncFrame);
            }
        }
        // Rewinds so decoding starts from the beginning after probing.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        if (!syncFrames.isEmpty()) {
            // If the last probe found no sample, getSampleTime gave -1 and that entry is replaced
            // by the duration; otherwise the duration is appended.
            if (syncFrames.get(syncFrames.size() - 1) < 0) {
                syncFrames.set(syncFrames.size() - 1, durationUs);
            } else {
                syncFrames.add(durationUs);
            }
            firstSyncUs = syncFrames.get(0);
            segmentStartUs = syncFrames.get(0);
            segmentEndUs = syncFrames.size() > 1 ? syncFrames.get(1) : syncFrames.get(0);
        }
    }

    // ---------------------------------------------------------------------------------------------
    public boolean decodeNextFrame() {
        if (codec == null) {
            return true;
        }
        int inputBufIndex = codec.dequeueInputBuffer(1000);
        if (inputBufIndex > -1) {
            ByteBuffer inputBuf = codec.getInputBuffers()[inputBufIndex];
            int chunkSize = extractor.readSampleData(inputBuf, 0);
            if (chunkSize < 0) {
                // End of stream -- send empty frame with EOS flag set.
                codec.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                                       MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                extractor.getSampleTrackIndex();
                long presentationTimeUs = extractor.getSampleTime();
                codec.queueInputBuffer(inputBufIndex, 0, chunkSize, presentationTimeUs, 0 /*flags*/);
                extractor.advance();
            }
        }
        int decoderStatus;
        // Buffer and format change notices are skipped and dequeuing repeats; other negative codes
        // throw.
        do {
            decoderStatus = codec.dequeueOutputBuffer(bufferInfo, 3000);
            if (decoderStatus == -1) {
                return false;
            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

            } else if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

            } else if (decoderStatus < 0) {
                throw new RuntimeException("unexpected result from dequeueOutputBuffer: " + decoderStatus);
            }
        } while (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ||
                decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED);
        // The end-of-stream buffer is released unrendered and the position jumps to the duration.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            endOfStream = true;
            currentTimeUs = durationUs;
            codec.releaseOutputBuffer(decoderStatus, false);
        } else {
            currentTimeUs = bufferInfo.presentationTimeUs;
            boolean doRender;
            try {
                updateSegment();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Without a callback frames are decoded but never rendered; rendering releases the
            // buffer to the surface.
            if (bufferCallback != null) {
                ByteBuffer outputByteBuf = codec.getOutputBuffers()[decoderStatus];
                doRender = bufferCallback.onOutputBuffer(this, outputByteBuf, bufferInfo);
            } else {
                doRender = false;
            }
            codec.releaseOutputBuffer(decoderStatus, doRender);
        }
        return true;
    }

    /**
     * Keeps segmentStartUs and segmentEndUs around currentTimeUs by binary search over syncFrames.
     * With [0, 2.5 s, 5 s] and 3 s, middle 1 holds 2.5 s and 3 s is below the next entry 5 s, so
     * the segment becomes 2.5 s to 5 s.
     */
    private void updateSegment() {
        if (currentTimeUs >= segmentStartUs && currentTimeUs < segmentEndUs) {
            return;
        }
        if (syncFrames == null || syncFrames.size() == 0) {
            return;
        }
        int start = 0;
        int end = syncFrames.size();
        if (currentTimeUs >= durationUs) {
            // At or past the end: the last segment runs up to the duration
            segmentStartUs = syncFrames.get(syncFrames.size() - 2);
            segmentEndUs = durationUs;
            return;
        }
        // middle stays strictly between start and end, so middle − 1 is in range; since the last
        // entry is the duration and the time here is below it, middle + 1 never runs past the
        // list.
        while (end - start > 1) {
            int middle = (start + end) / 2;
            Long curFrame = syncFrames.get(middle);
            if (currentTimeUs == curFrame) {
                start = middle;
                end = middle + 1;
                break;
            } else if (currentTimeUs < curFrame) {
                if (syncFrames.get(middle - 1) <= currentTimeUs) {
                    start = middle - 1;
                    end = middle;
                    break;
                }
                end = middle;
            } else if (currentTimeUs < syncFrames.get(middle + 1)) {
                start = middle;
                end = middle + 1;
                break;
            } else {
                start = middle;
            }
        }
        segmentStartUs = syncFrames.get(start);
        segmentEndUs = syncFrames.get(end);
    }

    /**
     * Positions the extractor at the sync frame at or before position and drops queued codec
     * buffers. currentTimeUs reports the requested time, not the keyframe actually reached, until
     * the next frame is decoded. Does nothing before initDecoder.
     */
    public void seekTo(long position) {
        if (codec == null) {
            return;
        }
        if (extractor != null) {
            extractor.seekTo(position, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        if (codec != null) {
            try {
                codec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        currentTimeUs = position;
        endOfStream = false;
    }

    /**
     * Unlike seekTo, runs without a codec, leaves currentTimeUs unchanged and is synchronized on
     * this decoder.
     */
    public synchronized void seekAndFlush(long position) {
        try {
            if (extractor != null) {
                extractor.seekTo(position, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            }
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        if (codec != null) {
            try {
                codec.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        endOfStream = false;
    }

    public void release() {
        if (codec != null) {
            try {
                // stop runs only after a successful start, and release runs even if stop throws;
                // the codec goes before the surface it renders to.
                if (started) {
                    codec.stop();
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            } finally {
                codec.release();
            }
            codec = null;
            started = false;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        System.gc();
    }

    // -------------------------------- getter setter --------------------------------
    public void setBufferCallback(BufferCallback callback) {
        bufferCallback = callback;
    }

    public boolean isEndOfStream() {
        return endOfStream;
    }

    public long getCurrentTimeUs() {
        return currentTimeUs;
    }

    public int getWidth() {
        return format.getInteger(MediaFormat.KEY_WIDTH);
    }

    public int getHeight() {
        return format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    /**
     * Read from the track format, unlike durationUs, which is set only for video.
     */
    public long getDurationUs() {
        return format.getLong(MediaFormat.KEY_DURATION);
    }

    public int getBitrate() {
        try {
            return format.containsKey(MediaFormat.KEY_BIT_RATE)
                    ? format.getInteger(MediaFormat.KEY_BIT_RATE) : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Average bits per second from file size: 10,000,000 bytes over 20 s gives 80,000,000 / 20,000
     * ms = 4000, times 1000 = 4,000,000. A duration under 1 ms divides by zero and returns -1.
     */
    public int getFileBitrate() {
        if (TextUtils.isEmpty(path)) {
            return -1;
        }
        File file = new File(path);
        if (!file.exists()) {
            return -1;
        }
        long bitrate;
        try {
            bitrate = (file.length() * 8) / (getDurationUs() / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return (int) (bitrate * 1000);
    }

    /**
     * Scans every track of the file, not just the selected one; returns false after release.
     */
    public boolean hasAudioTrack() {
        if (extractor == null) {
            return false;
        }

        int trackCount = extractor.getTrackCount();

        for (int i = 0; i < trackCount; i++) {
            MediaFormat inputFormat = extractor.getTrackFormat(i);
            String mimeType = inputFormat.getString(MediaFormat.KEY_MIME);
            if (mimeType.startsWith("audio")) {
                return true;
            }
        }

        return false;
    }

    /**
     * The unchecked cast to T lets a checked exception be thrown without a throws clause, and the
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Return true to render the frame to the surface.
     */
    public interface BufferCallback {
        boolean onOutputBuffer(VideoDecoder videoDecoder, ByteBuffer outputByteBuf, MediaCodec.BufferInfo bufferInfo);
    }
}
