/*
 * Computes the subsolar direction from a UTC time using short Fourier series for declination and
 * the equation of time. It also projects the sun to screen pixels and returns a visibility weight.
 */
package dev.dratevik.launcher;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/** Low-precision solar ephemeris. */
final class GlobeSun {

    /** Apparent solar radius. */
    static final float ANGULAR_RADIUS = (float) Math.toRadians(0.265);

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private GlobeSun() {
    }

    /** Unit vector towards the subsolar point. */
    static float[] direction(long epochMillis) {
        Calendar calendar = Calendar.getInstance(UTC, Locale.ROOT);
        calendar.setTimeInMillis(epochMillis);
        double minute = calendar.get(Calendar.HOUR_OF_DAY) * 60.0
                + calendar.get(Calendar.MINUTE)
                + calendar.get(Calendar.SECOND) / 60.0;
        int yearLength = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        int day = calendar.get(Calendar.DAY_OF_YEAR) - 1;
        // The fractional year is counted from noon and scaled by the year's actual length, so leap
        // years get 366 days.
        double fraction = day + (minute - 720.0) / 1_440.0;
        double gamma = 2.0 * Math.PI / yearLength * fraction;

        double solarDeclination = 0.006918
                - .399912 * Math.cos(gamma) + .070257 * Math.sin(gamma)
                - .006758 * Math.cos(2.0 * gamma) + .000907 * Math.sin(2.0 * gamma)
                - .002697 * Math.cos(3.0 * gamma) + .00148 * Math.sin(3.0 * gamma);
        double equation = 229.18 * (.000075 + .001868 * Math.cos(gamma)
                - .032077 * Math.sin(gamma)
                - .014615 * Math.cos(2.0 * gamma)
                - .040849 * Math.sin(2.0 * gamma));
        // Earth turns a quarter degree per minute; at 12:00 UTC with a zero equation of time, this
        // gives 180 - 720 / 4 = 0.
        double longitude = Math.toRadians(180.0 - (minute + equation) / 4.0);
        return point(solarDeclination, longitude);
    }

    /**
     * Converts latitude and longitude in radians to a unit vector with y toward latitude +90°; (0,
     * 0) gives (1, 0, 0).
     */
    static float[] point(double latitude, double longitude) {
        return new float[]{
                (float) (Math.cos(latitude) * Math.cos(longitude)),
                (float) Math.sin(latitude),
                (float) (Math.cos(latitude) * Math.sin(longitude))
        };
    }

    static float project(float[] view, float[] frame, int width, int height, float[] result) {
        float distance = -view[2];
        // Points behind the camera, or closer than .001, get no weight.
        if (distance <= .001f) return 0f;
        float screenX = view[0] * frame[3] / distance;
        float screenY = view[1] * frame[3] / distance;
        result[0] = frame[0] + screenX;
        result[1] = frame[1] + screenY;

        float apparentRadius = frame[3] * ANGULAR_RADIUS / (distance * distance);
        // Ramps from 0 to 1 as the sun's distance from the frame centre crosses frame[2], across a
        // band two apparent radii wide.
        float limb = Math.max(0f, Math.min(1f,
                ((float) Math.hypot(screenX, screenY) - frame[2])
                / (apparentRadius * 2f) + .5f));
        if (limb == 0f) return 0f;
        float outsideX = Math.max(-result[0], result[0] - width);
        float outside = Math.max(outsideX, Math.max(-result[1], result[1] - height));
        // Fades to 0 once the sun lies 21% of the height outside the viewport (226.8 px at 1080);
        // both factors pass through smoothstep.
        float useful = Math.max(0f, 1f - Math.max(0f, outside) / (height * .21f));
        return limb * limb * (3f - 2f * limb) * useful * useful * (3f - 2f * useful);
    }
}
