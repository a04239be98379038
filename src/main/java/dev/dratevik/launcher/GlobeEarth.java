/*
 * Holds constants and helpers for the Earth texture assets: monthly day-map paths at two
 * resolutions, the rule that picks the high-resolution set, and the cloud layer's rotation phase.
 */
package dev.dratevik.launcher;

final class GlobeEarth {
    static final int HIGH_RESOLUTION_MAP_WIDTH = 8192;
    static final int MAP_WIDTH = 4096;
    static final int FALLBACK_MONTH = 12;
    private static final long CLOUD_ROTATION_MILLIS = 12L * 86_400_000L;

    private GlobeEarth() {
    }

    static String dayMap(int month) {
        return dayMap(month, false);
    }

    static String dayMap(int month, boolean highResolution) {
        String folder = highResolution ? "earth/months-8k/" : "earth/months/";
        // Months below 10 get a leading zero, so month 3 gives "earth/months/03.webp".
        return folder + (month < 10 ? "0" : "") + month + ".webp";
    }

    static boolean useHighResolution(int width, int height, int maximumTextureSize) {
        // The 8k maps are used only when the surface is at least 3840x2160 and the GPU can hold a
        // texture 8192 wide.
        return width >= 3840
                && height >= 2160
                && maximumTextureSize >= HIGH_RESOLUTION_MAP_WIDTH;
    }

    static float cloudOffset(long millis) {
        // Gives the fraction through a 12-day cycle; floorMod keeps negative times in 0..1. Six
        // days in gives 0.5.
        return Math.floorMod(millis, CLOUD_ROTATION_MILLIS) / (float) CLOUD_ROTATION_MILLIS;
    }
}
