/*
 * Reads the video and audio formats of the first clip and adds them as the muxer's tracks, then
 * copies each clip's samples into those tracks in list order. Each clip's timestamps are shifted
 * by a running offset, which is the end of the previous clip plus a one-frame gap, so the clips
 * play back to back. A clip with no video track, or with a video size that differs from the first
 * clip's, stops the merge with an IOException. The muxer is then still stopped and released in the
 * finally block.
 */
package com.prilaren.indie.util;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.prilaren.indie.bean.Video;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Joins recorded clips end to end into one mp4 without re-encoding. The clips must share the
 * video size of the first; its audio track (if any) is carried on from every clip that has one.
 */
public class VideoMerger {
    /**
     * This single 1 MiB buffer is cleared and reused for every sample read.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;
    /** Gap after a clip's last sample, one frame at 30 fps. */
    private static final long FRAME_GAP_US = 33333;

    public static void mergeVideos(String outputPath, List<Video> clips) throws Exception {
        if (clips == null || clips.isEmpty()) {
            throw new IllegalArgumentException("no clips");
        }
        MediaExtractor first = new MediaExtractor();
        MediaFormat videoFormat;
        MediaFormat audioFormat;
        try {
            // Only the first clip's track formats define the output, so the later clips must match
            // them.
            first.setDataSource(clips.get(0).getPath());
            videoFormat = findFormat(first, "video/");
            audioFormat = findFormat(first, "audio/");
        } finally {
            first.release();
        }
        if (videoFormat == null) {
            throw new IOException("no video track in " + clips.get(0).getPath());
        }
        int width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);

        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // muxer.stop() throws if start() never ran, so this flag keeps the finally block from
        // calling stop() after a failure in addTrack or start.
        boolean started = false;
        try {
            int videoTrack = muxer.addTrack(videoFormat);
            // A value of -1 means the output has no audio track, and the later clips then skip
            // their audio.
            int audioTrack = audioFormat != null ? muxer.addTrack(audioFormat) : -1;
            muxer.start();
            started = true;
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long offsetUs = 0;
            for (Video clip : clips) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(clip.getPath());
                    int videoIndex = findTrack(extractor, "video/");
                    if (videoIndex < 0) {
                        throw new IOException("no video track in " + clip.getPath());
                    }
                    MediaFormat format = extractor.getTrackFormat(videoIndex);
                    if (format.getInteger(MediaFormat.KEY_WIDTH) != width
                            || format.getInteger(MediaFormat.KEY_HEIGHT) != height) {
                        throw new IOException("clip size differs: " + clip.getPath());
                    }
                    // A clip without audio adds only video; where a clip has several audio tracks,
                    // the first one found is used.
                    int audioIndex = audioTrack >= 0 ? findTrack(extractor, "audio/") : -1;
                    extractor.selectTrack(videoIndex);
                    if (audioIndex >= 0) {
                        extractor.selectTrack(audioIndex);
                    }
                    long lastUs = 0;
                    // Samples from both selected tracks come out interleaved in the extractor's
                    // order, and getSampleTrackIndex routes each one to the matching muxer track.
                    while (true) {
                        buffer.clear();
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) {
                            break;
                        }
                        int track = extractor.getSampleTrackIndex();
                        long timeUs = extractor.getSampleTime();
                        // The output time is the clip's own sample time plus offsetUs, and the
                        // extractor's sync flag becomes the muxer's key-frame flag.
                        info.set(0, size, offsetUs + timeUs,
                                (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                        muxer.writeSampleData(track == videoIndex ? videoTrack : audioTrack, buffer, info);
                        // lastUs is the latest sample time across both tracks, which may belong to
                        // an audio sample.
                        lastUs = Math.max(lastUs, timeUs);
                        extractor.advance();
                    }
                    // For example, a clip whose last sample is at 2,000,000 us moves the next
                    // clip's start to offsetUs + 2,033,333 us.
                    offsetUs += lastUs + FRAME_GAP_US;
                } finally {
                    extractor.release();
                }
            }
        } finally {
            if (started) {
                muxer.stop();
            }
            // release() runs whether or not the merge succeeded.
            muxer.release();
        }
    }

    private static int findTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            // The first track whose MIME type starts with the prefix is chosen, for example
            // "video/avc" for the "video/" prefix.
            if (mime != null && mime.startsWith(mimePrefix)) {
                return i;
            }
        }
        return -1;
    }

    private static MediaFormat findFormat(MediaExtractor extractor, String mimePrefix) {
        int index = findTrack(extractor, mimePrefix);
        return index < 0 ? null : extractor.getTrackFormat(index);
    }
}
