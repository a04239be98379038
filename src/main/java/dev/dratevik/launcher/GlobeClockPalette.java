/*
 * Samples the monthly Earth day map at seven fixed latitude and longitude points, then turns their
 * colours into a clock Ink that follows the sun. The constructor decodes a heavily downsampled
 * map, stores a surface direction and a pixel colour for each point, and recycles the bitmap. at()
 * weights each colour by how sunlit its point is at the given time. It normalises the sum and
 * blends fixed night colours towards lit colours by the average lightness.
 */
package dev.dratevik.launcher;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

final class GlobeClockPalette {
    /**
     * Each row is latitude then longitude, in degrees.
     */
    private static final double[][] SAMPLES = {
            {43d, 13d},
            {45d, 25d},
            {48d, 18d},
            {48d, 32d},
            {51d, 20d},
            {54d, 27d},
            {56d, 36d},
    };

    final int month;

    private final float[][] normals = new float[SAMPLES.length][];
    private final int[] colors = new int[SAMPLES.length];

    GlobeClockPalette(AssetManager assets, int month) throws IOException {
        this.month = month;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only seven pixels are read, so the map is decoded at 1/32 scale in each dimension.
        options.inSampleSize = 32;
        try (InputStream stream = assets.open(GlobeEarth.dayMap(month))) {
            Bitmap map = BitmapFactory.decodeStream(stream, null, options);
            if (map == null) throw new IOException("Could not decode the Earth palette");
            try {
                for (int index = 0; index < SAMPLES.length; index++) {
                    double latitude = SAMPLES[index][0];
                    double longitude = SAMPLES[index][1];
                    normals[index] = GlobeSun.point(Math.toRadians(latitude), Math.toRadians(longitude));
                    // Equirectangular lookup: longitude -180..180 runs across x and latitude
                    // 90..-90 runs down y. For a 128-pixel-wide decode, longitude 13 gives x =
                    // (13/360 + 0.5) * 128 = 68.6, truncated to 68.
                    int x = (int) ((longitude / 360d + 0.5d) * map.getWidth());
                    int y = (int) ((0.5d - latitude / 180d) * map.getHeight());
                    colors[index] = map.getPixel(x, y);
                }
            } finally {
                // The finally block releases the pixels even if sampling throws.
                map.recycle();
            }
        }
    }

    Ink at(long millis) {
        float[] sun = GlobeSun.direction(millis);
        float sumRed = 0f;
        float sumGreen = 0f;
        float sumBlue = 0f;
        float lightness = 0f;
        for (int index = 0; index < normals.length; index++) {
            // Maps the sun dot product from -0.09 up to 0.34 onto 0..1, with clamping; the next
            // line is a smoothstep. A dot of 0.125 gives wrap (0.215 / 0.43) = 0.5 and soft 0.5.
            float wrap = Math.max(0f, Math.min(1f, (
                    GlobeCamera.dot(normals[index], sun) + 0.09f) / 0.43f));
            float soft = wrap * wrap * (3f - 2f * wrap);
            lightness += soft;
            int color = colors[index];
            sumRed += soft * ((color >> 16) & 0xFF);
            sumGreen += soft * ((color >> 8) & 0xFF);
            sumBlue += soft * (color & 0xFF);
        }

        // Scales the brightest channel sum to 218 and keeps the hue. The floor of 1 avoids
        // dividing by zero when no point is lit. Sums of (100, 50, 25) give (218, 109, 55).
        float peak = Math.max(1f, Math.max(sumRed, Math.max(sumGreen, sumBlue)));
        int lit = rgb(218f * sumRed / peak,
                218f * sumGreen / peak,
                218f * sumBlue / peak);
        int sunriseInk = mix(0xFFD18B4A, lit, 0.34f);
        // phase is the mean lightness, from 0 to 1. At phase 0 every mix returns its first colour,
        // which gives the same colours as night().
        float phase = lightness / normals.length;
        int halo = mix(0xFF7048EE, sunriseInk, phase);
        int edge = mix(0xFF8965F0, mix(0xFFE4AC72, lit, 0.24f), phase);
        int left = mix(0xFF47B8FC, 0xFFECC492, phase);
        int right = mix(0xFFED6396, 0xFFAF6E3E, phase);
        int outline = mix(0xFFE9EDF9, 0xFFFFF0DC, phase);
        return new Ink(halo, edge, left, right, outline);
    }

    static Ink night() {
        return new Ink(0xFF7048EE, 0xFF8965F0, 0xFF47B8FC, 0xFFED6396, 0xFFE9EDF9);
    }

    /**
     * Per-channel linear blend with the result forced opaque; a fraction of 0 returns first's RGB
     * and 1 returns second's.
     */
    private static int mix(int first, int second, float fraction) {
        return rgb(
                channel(first, second, 16, fraction),
                channel(first, second, 8, fraction),
                channel(first, second, 0, fraction));
    }

    private static float channel(int first, int second, int shift, float fraction) {
        int from = (first >> shift) & 0xFF;
        return from + (((second >> shift) & 0xFF) - from) * fraction;
    }

    private static int rgb(float red, float green, float blue) {
        // Channels are expected in 0..255; mixing two valid colours with a fraction in 0..1 stays
        // in that range.
        return 0xFF000000 | (Math.round(red) << 16) | (Math.round(green) << 8) | Math.round(blue);
    }

    static final class Ink {
        final int halo;
        final int edgeGlow;
        final int leftFringe;
        final int rightFringe;
        final int outline;
        /**
         * The three text colours are fixed greys tinted a little towards edgeGlow, so they follow
         * the palette.
         */
        final int caption;
        final int captionLabel;
        final int weatherAccent;

        Ink(int halo, int edgeGlow, int leftFringe, int rightFringe, int outline) {
            this.halo = halo;
            this.edgeGlow = edgeGlow;
            this.leftFringe = leftFringe;
            this.rightFringe = rightFringe;
            this.outline = outline;
            caption = mix(0xFFF0F0F0, edgeGlow, 0.12f);
            captionLabel = mix(0xFFB1B5C1, edgeGlow, 0.18f);
            weatherAccent = mix(0xFFC2C8D2, edgeGlow, 0.25f);
        }
    }
}
