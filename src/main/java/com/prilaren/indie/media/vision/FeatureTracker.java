package com.prilaren.indie.media.vision;

/**
 * Feature points found in camera frames, in frame pixel coordinates.
 */
public class FeatureTracker {

    public static class TrackPoint {
        public final double x;
        public final double y;

        public TrackPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }
}
