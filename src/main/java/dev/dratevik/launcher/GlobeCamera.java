/*
 * Holds the fixed view of the globe and the math that places it on screen. Each camera is three
 * axis vectors built with GlobeSun.point from one latitude and a longitude, and direction()
 * projects a point onto them to give camera-space coordinates. The static helpers set the
 * longitude over time (a short arrival sweep, then periodic full turns), fit the globe disc into
 * the view, and supply the vector arithmetic.
 */
package dev.dratevik.launcher;

final class GlobeCamera {
    private static final double LATITUDE = Math.toRadians(31.0);
    private static final double LONGITUDE = Math.toRadians(24.0);
    private static final double ARRIVAL_ANGLE = Math.toRadians(10.0);

    static final float DISTANCE = 2.2f;
    static final long ARRIVAL_DURATION = 1250L;
    static final long TURN_INTERVAL = 180_000L;
    static final long TURN_DURATION = 15_000L;
    static final GlobeCamera HOME = new GlobeCamera(LONGITUDE);

    /**
     * Depth axis; dot(front, point) becomes the third component in direction().
     */
    final float[] front;
    final float[] east;
    final float[] north;

    private GlobeCamera(double longitude) {
        front = GlobeSun.point(LATITUDE, longitude);
        east = GlobeSun.point(0.0, longitude + Math.PI / 2.0);
        north = GlobeSun.point(LATITUDE + Math.PI / 2.0, longitude);
    }

    /**
     * Progress 0 starts ten degrees west of home and progress 1 lands exactly on HOME.
     */
    static GlobeCamera arriving(float progress) {
        return new GlobeCamera(LONGITUDE - ARRIVAL_ANGLE * (1.0f - progress));
    }

    /**
     * Cubic ease-out clamped to 0..1, so halfway through the duration gives 1 - 0.5^3 = 0.875.
     */
    static float easeOut(long elapsed, long duration) {
        float amount = Math.max(0.0f, Math.min(1.0f, elapsed / (float) duration));
        float inverse = 1.0f - amount;
        return 1.0f - inverse * inverse * inverse;
    }

    /**
     * Negative result; at full progress on a 1080-pixel-high view it is -162, and at progress 0 it
     * is about -232.
     */
    static float centerY(int height, float progress) {
        return -height * (0.15f + (1.0f - progress) * 0.065f);
    }

    static GlobeCamera turnAt(long phase) {
        // Outside the turn window the shared HOME instance is returned rather than a new camera.
        if (phase <= 0L || phase >= TURN_DURATION) return HOME;
        double progress = phase / (double) TURN_DURATION;
        // At progress 0, 0.5 and 1 this gives 0, pi and 2*pi, a full revolution back to home, and
        // the sine term makes the spin start and end slowly.
        double eased = (progress - 0.82 * Math.sin(2.0 * Math.PI * progress) / (2.0 * Math.PI))
                * 2.0 * Math.PI;
        return new GlobeCamera(LONGITUDE + eased);
    }

    static float[] frame(int width, int height) {
        // 1920x1080 gives radius 734.4 and a focal length of about 1439.
        float radius = Math.min(height * 0.68f, width * 0.61f);
        // 3.84 is DISTANCE squared minus one (2.2^2 - 1), which ties the focal length to the
        // camera distance.
        float focal = (float) (radius * Math.sqrt(3.84f));
        // Holds, in order, center x, center y, disc radius and focal length.
        return new float[] { width * 0.5f, centerY(height, 1.0f), radius, focal };
    }

    float[] direction(float[] point) {
        return new float[] { dot(east, point), dot(north, point), dot(front, point) };
    }

    static float dot(float[] first, float[] second) {
        return first[0] * second[0] + first[1] * second[1] + first[2] * second[2];
    }

    /**
     * A zero-length vector divides by zero and yields NaN components.
     */
    static float[] unit(float[] value) {
        float size = (float) Math.sqrt(dot(value, value));
        return new float[] { value[0] / size, value[1] / size, value[2] / size };
    }

    static float[] cross(float[] left, float[] right) {
        return new float[] {
                left[1] * right[2] - left[2] * right[1],
                left[2] * right[0] - left[0] * right[2],
                left[0] * right[1] - left[1] * right[0]
        };
    }
}
