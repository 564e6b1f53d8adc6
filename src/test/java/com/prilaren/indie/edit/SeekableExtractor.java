/*
 * Makes Robolectric's extractor seekable by mapping a track's sample bytes linearly onto its
 * duration, so that a byte offset converts to a time and back. The base shadow's private fields
 * (selected track, per-track read positions, tracks) are read by reflection, so every call works
 * on the track selected at that moment. Seeks land on whole SAMPLE_SIZE frames.
 */
package com.prilaren.indie.edit;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * Robolectric's extractor with what a device's also does: seek, and tell the time of the next
 * sample (bytes spread evenly over the track's duration).
 */
@Implements(MediaExtractor.class)
public class SeekableExtractor extends ShadowMediaExtractor {

    private int selected() {
        return ReflectionHelpers.getField(this, "selectedTrackIndex");
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private Object track() {
        List<Object> tracks = ReflectionHelpers.getField(this, "tracks");
        return tracks.get(selected());
    }

    private long duration() {
        MediaFormat format = ReflectionHelpers.getField(track(), "format");
        return format.getLong(MediaFormat.KEY_DURATION);
    }

    private int length() {
        byte[] data = ReflectionHelpers.getField(track(), "sampleData");
        return data.length;
    }

    @Implementation
    protected long getSampleTime() {
        // With no track selected, or with the read position at or past the data's end, there is no
        // next sample.
        if (selected() < 0 || positions()[selected()] >= length()) return -1;
        // For example, 4096 bytes over 500,000 µs: offset 2048 gives 250,000 µs.
        return positions()[selected()] * duration() / length();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (selected() < 0) return;
        // Time maps to an offset, which is rounded down to a whole frame and capped at the data's
        // end. For example, 300,000 µs over 4096 bytes gives 2457, then 2048. Negative times seek
        // to offset 0.
        int position = (int) (Math.max(0, timeUs) * length() / duration());
        positions()[selected()] = Math.min(length(), position / EditTesting.SAMPLE_SIZE * EditTesting.SAMPLE_SIZE);
    }
}
