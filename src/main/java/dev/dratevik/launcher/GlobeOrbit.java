/*
 * Loads a two-line orbital element set for one satellite number, checks it, and gives world
 * positions for chosen times. parse checks line length, line markers, the satellite number and
 * each line's checksum. It accepts only sets whose mean motion and eccentricity fall in set
 * ranges. worldAt propagates with the sgp4 library, and isOccluded checks whether the unit-radius
 * Earth blocks the line from the camera.
 */
package dev.dratevik.launcher;

import java.util.Locale;

import sgp4.TLE;

final class GlobeOrbit {
    private static final long MAX_AGE = 7L * 86_400_000L;

    private final TLE elements;

    final long epoch;

    private GlobeOrbit(TLE elements) {
        this.elements = elements;
        epoch = elements.getEpoch().getTime();
    }

    static GlobeOrbit parse(String data, int satellite) {
        // Exactly two lines are accepted, after trimming; a leading title line makes the data
        // invalid.
        String[] lines = data.trim().split("\\r?\\n");
        if (lines.length != 2 || !valid(lines[0], '1', satellite)
                || !valid(lines[1], '2', satellite)) return null;
        try {
            TLE elements = new TLE(lines[0], lines[1]);
            // Accepts N strictly between 0 and 18 and eccentricity from 0 up to but not including
            // 1, and rejects anything with parse errors or no epoch.
            if (elements.getParseErrors() == null && elements.getEpoch() != null
                    && elements.getN() > 0 && elements.getN() < 18
                    && elements.getEcc() >= 0 && elements.getEcc() < 1) return new GlobeOrbit(elements);
            return null;
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    private static boolean valid(String line, char expected, int satellite) {
        // Each line must be 69 characters long, start with its line number, and carry the
        // satellite number zero-padded in columns 3 to 7, so 5 becomes "00005".
        if (line.length() != 69 || line.charAt(0) != expected
                || !line.substring(2, 7).equals(String.format(Locale.ROOT, "%05d", satellite))) return false;
        int sum = 0;
        for (int index = 0; index < 68; index++) {
            char character = line.charAt(index);
            if (character >= '0' && character <= '9') sum += character - '0';
            if (character == '-') sum++;
        }
        // Checksum: digits add their value, each '-' adds 1, and the total mod 10 must equal the
        // last character. A total of 123 needs a final '3'.
        return sum % 10 == line.charAt(68) - '0';
    }

    boolean usableAt(long millis) {
        // Elements count as usable only within seven days either side of their epoch.
        return Math.abs(millis - epoch) <= MAX_AGE;
    }

    float[] worldAt(long millis) {
        // The propagator takes minutes since epoch, and position[0] holds the position vector.
        double[][] position = elements.getRV((millis - epoch) / 60_000d);
        if (elements.getSgp4Error() != 0) return null;
        float[] world = GlobeAstronomy.satelliteWorld(position[0], millis);
        float magnitude = GlobeCamera.dot(world, world);
        // The squared length must be above 1, which means outside the unit Earth, and finite; this
        // also rejects NaN.
        return magnitude > 1 && Float.isFinite(magnitude) ? world : null;
    }

    /**
     * Tests the segment from the camera at (0, 0, DISTANCE) to the satellite. scale is the point
     * along it that comes closest to the origin. The satellite is hidden when that point lies
     * before the satellite (scale < 1) and inside the unit sphere. A point at or behind the camera
     * plane counts as occluded.
     */
    static boolean isOccluded(float[] world) {
        float depth = GlobeCamera.DISTANCE - world[2];
        if (depth <= 0) return true;
        float radial = world[0] * world[0] + world[1] * world[1];
        float scale = GlobeCamera.DISTANCE * depth / (depth * depth + radial);
        float z = GlobeCamera.DISTANCE - scale * depth;
        return scale < 1 && radial * scale * scale + z * z <= 1;
    }
}
