package com.prilaren.indie.media.vision;

import org.opencv.core.KeyPoint;
import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.features2d.ORB;

import java.util.ArrayList;
import java.util.List;

/**
 * Feature points found in camera frames, in frame pixel coordinates, and the star quads placed
 * on them (the camera's and the editor's star effect).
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

    /**
     * Finds up to vertexCount features in gray, keeps roughly half of them and writes one star
     * quad per kept point into pointArray; returns the number of stars written.
     */
    public static int placeStars(Mat gray, MatOfKeyPoint keyPoints, int vertexCount,
                                 int frameWidth, int frameHeight, float[] starCoords, float[] pointArray) {
        // The detector is capped at vertexCount features, with a pyramid scale factor of 2.
        ORB orb = ORB.create(vertexCount, 2);
        orb.detect(gray, keyPoints);
        KeyPoint[] points = keyPoints.toArray();
        // With no features, the point buffer is cut to zero vertices, so no stars from an
        // earlier frame remain.
        if (points == null || points.length == 0) {
            return 0;
        }

        // Keep roughly half of the detected points at random
        List<TrackPoint> trackPoints = new ArrayList<>();
        for (KeyPoint point : points) {
            if (Math.random() < 0.5) {
                continue;
            }
            trackPoints.add(new TrackPoint(point.pt.x, point.pt.y));
        }

        int index = 0, count = 0;
        for (TrackPoint point : trackPoints) {
            // Each kept point writes 12 floats, so pointArray must hold at least vertexCount *
            // 12 values.
            if (count >= vertexCount) {
                break;
            }

            // Frame pixel coordinates to normalized device coordinates
            float x = ((float) point.x / frameWidth) * 2 - 1;
            float y = 1 - ((float) point.y / frameHeight) * 2;
            // Six vertices, two triangles, are offset around the point by starCoords, which
            // starCoords(...) gives for the star size.
            for (int i = 0; i < 6; i++) {
                index++;
                pointArray[index - 1] = x + starCoords[i * 2];
                index++;
                pointArray[index - 1] = y + starCoords[i * 2 + 1];
            }
            count++;
        }
        return count;
    }

    /**
     * The offsets of a star quad's six vertices for a width x height output and a star size.
     */
    public static float[] starCoords(int width, int height, int starSize) {
        // If the view height is 0, ratio is infinite or NaN; the equal-size branch then covers the
        // 0x0 case.
        float ratio = (float) width / height;
        float px = 0.04f;
        float py = width == height ? px : px / ratio;
        // The default size 20 gives a scale of 1.6, so dx = 0.064. The scale is clamped to the
        // range 0.1 to 6.
        float scale = starSize / 10.f * 0.8f;
        scale = Math.max(0.1f, scale);
        scale = Math.min(6f, scale);
        float dx = px * scale;
        float dy = py * scale;
        // These are the triangles (-,-)(+,-)(-,+) and (+,+)(-,+)(+,-). For a 1080x1920 view, dx =
        // 0.064 and dy is about 0.114.
        return new float[]{-dx, -dy, dx, -dy, -dx, dy, dx, dy, -dx, dy, dx, -dy};
    }
}
