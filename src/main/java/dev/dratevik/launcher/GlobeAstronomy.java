/*
 * Computes positions for the decorative globe from a time in Unix milliseconds. Each entry point
 * converts the time to days since J2000, evaluates a closed-form model, and rotates the result
 * into an Earth-fixed, y-up frame by the Greenwich sidereal angle through earthFixed.
 * satelliteWorld takes an inertial TEME vector in kilometres, moonWorld and lunarPole build their
 * vectors here, and starMatrix builds three precessed axes passed through the caller's camera. The
 * class has no fields besides one constant.
 */
package dev.dratevik.launcher;

/**
 * Local, offline astronomical ephemerides for the decorative globe.
 */
final class GlobeAstronomy {
    /** Moon radius in Earth radii. */
    static final float MOON_RADIUS = 0.27239928f;

    private GlobeAstronomy() {}

    static double daysSinceJ2000(long epochMillis) {
        // Unix epoch to J2000 is 10,957.5 days, so 946,728,000,000 ms gives 0 and one day later
        // gives 1.
        return epochMillis / 86_400_000.0 - 10_957.5;
    }

    private static double siderealAngle(double days) {
        // Greenwich mean sidereal angle, in radians.
        double centuries = days / 36525.0;
        double gmst = 280.46061837 + 360.98564736629 * days
                + 0.000387933 * centuries * centuries
                - centuries * centuries * centuries / 38_710_000.0;
        // The remainder keeps the sign, so negative day counts give a negative angle, which sin
        // and cos handle equally.
        return Math.toRadians(gmst % 360.0);
    }

    private static float[] earthFixed(double x, double y, double z, double longitude) {
        double c = Math.cos(longitude), s = Math.sin(longitude);
        // Applies the inertial-to-Earth-fixed rotation about the polar axis and moves z to the
        // second component, so the pole points along y.
        return new float[] {(float) (c * x + s * y), (float) z, (float) (c * y - s * x)};
    }

    static float[] satelliteWorld(double[] teme, long epochMillis) {
        // Dividing by the equatorial radius in kilometres puts the position in Earth radii, the
        // unit MOON_RADIUS also uses.
        return earthFixed(teme[0] / 6378.137, teme[1] / 6378.137, teme[2] / 6378.137,
                siderealAngle(daysSinceJ2000(epochMillis)));
    }

    /**
     * Rotates inertial equatorial directions, corrected for precession, into the
     * globe's visual coordinates. Subtracting sidereal time makes the background
     * field rotate with Earth.
     */
    static float[] starMatrix(long epochMillis, GlobeCamera camera) {
        double days = daysSinceJ2000(epochMillis);
        double t = days / 36_525.0;
        // Precession angles are polynomials in Julian centuries giving arcseconds, turned into
        // degrees by dividing by 3,600.
        double zeta = Math.toRadians((2306.2181 * t + 0.30188 * t * t + 0.017998 * t * t * t) / 3_600.0);
        double theta = Math.toRadians((2004.3109 * t - 0.42665 * t * t - 0.041833 * t * t * t) / 3_600.0);
        double z = Math.toRadians((2306.2181 * t + 1.09468 * t * t + 0.018203 * t * t * t) / 3_600.0);
        // The third precession rotation, about the pole, is folded into the sidereal rotation, so
        // only zeta and theta enter the three vectors below.
        double hourAngle = siderealAngle(days) - z;
        double cz = Math.cos(zeta), sz = Math.sin(zeta);
        double ct = Math.cos(theta), st = Math.sin(theta);
        float[] x = camera.direction(earthFixed(
                ct * cz, sz, st * cz, hourAngle));
        float[] y = camera.direction(earthFixed(
                -ct * sz, cz, -st * sz, hourAngle));
        float[] z2 = camera.direction(earthFixed(-st, 0.0, ct, hourAngle));
        // The three camera-transformed vectors are packed consecutively into nine floats.
        return new float[] {x[0], x[1], x[2], y[0], y[1], y[2], z2[0], z2[1], z2[2]};
    }

    static float[] moonWorld(long epochMillis) {
        double days = daysSinceJ2000(epochMillis);
        double[] e = moonEquatorial(days);
        return earthFixed(e[0], e[1], e[2], siderealAngle(days));
    }

    static float[] lunarPole(long epochMillis) {
        double days = daysSinceJ2000(epochMillis);
        double obliquity = eclipticTilt(days);
        // For obliquity e, (0, -sin e, cos e) is the ecliptic pole in equatorial coordinates,
        // rotated Earth-fixed like the Moon position.
        return earthFixed(0.0, Math.sin(-obliquity), Math.cos(-obliquity), siderealAngle(days));
    }

    // Low-precision geocentric Moon position in equatorial Earth radii, from mean
    // orbital elements plus the main perturbation terms.
    static double[] moonEquatorial(double days) {
        double epochDays = days + 1.5; // The element day count starts 1.5 days before J2000.
        double node = angle(125.1228 - 0.0529538083 * epochDays);
        double perigee = angle(318.0634 + 0.1643573223 * epochDays);
        double mean = angle(115.3654 + 13.0649929509 * epochDays);
        double sunMean = angle(356.0470 + 0.9856002585 * epochDays);
        double sunPerihelion = angle(282.9404 + 4.70935e-05 * epochDays);
        double inc = Math.toRadians(5.1454);
        double semiMajorAxis = 60.2666;
        double eccentricity = 0.054900;
        double eccentric = mean;
        // Solves Kepler's equation E - e sin E = M by three Newton steps starting from E = M.
        for (int i = 0; i < 3; i++) {
            eccentric -= (eccentric - eccentricity * Math.sin(eccentric) - mean)
                    / (1.0 - eccentricity * Math.cos(eccentric));
        }
        double xv = Math.cos(eccentric) - eccentricity;
        double yv = Math.sqrt(1.0 - eccentricity * eccentricity) * Math.sin(eccentric);
        double range = Math.hypot(xv, yv) * semiMajorAxis;
        // Adding the argument of perigee to the true anomaly, then projecting through inclination
        // and node, gives ecliptic longitude and latitude.
        double argument = Math.atan2(yv, xv) + perigee;
        double longitude = Math.atan2(Math.sin(argument) * Math.cos(inc), Math.cos(argument)) + node;
        double latitude = Math.asin(Math.sin(argument) * Math.sin(inc));

        // Short perturbative series for geocentric Moon longitude, latitude, and distance.
        double latitudeArgument = perigee + mean;
        double elongation = node + latitudeArgument - sunMean - sunPerihelion;
        double d2 = elongation * 2.0;
        double evection = mean - d2;
        double m2 = mean * 2.0;
        // Perturbation coefficients are in degrees, hence one toRadians around each sum; the
        // distance terms below are in Earth radii.
        double moonLongitude = longitude
                + Math.toRadians(-1.274 * Math.sin(evection)
                + 0.658 * Math.sin(d2)
                - 0.186 * Math.sin(sunMean)
                - 0.059 * Math.sin(m2 - d2)
                - 0.057 * Math.sin(evection + sunMean)
                + 0.053 * Math.sin(mean + d2)
                + 0.046 * Math.sin(d2 - sunMean)
                + 0.041 * Math.sin(mean - sunMean)
                - 0.035 * Math.sin(elongation)
                - 0.031 * Math.sin(mean + sunMean)
                - 0.015 * Math.sin(2.0 * latitudeArgument - d2)
                + 0.011 * Math.sin(evection - d2));
        double moonLatitude = latitude + Math.toRadians(-0.173 * Math.sin(latitudeArgument - d2)
                - 0.055 * Math.sin(evection - latitudeArgument)
                - 0.046 * Math.sin(evection + latitudeArgument)
                + 0.033 * Math.sin(latitudeArgument + d2)
                + 0.017 * Math.sin(m2 + latitudeArgument));
        double distance = range - (0.58 * Math.cos(evection) + 0.46 * Math.cos(d2));
        double cosLat = Math.cos(moonLatitude);
        double eclipticY = cosLat * distance * Math.sin(moonLongitude);
        double eclipticZ = Math.sin(moonLatitude) * distance;

        double ecl = eclipticTilt(days);
        double cosEcl = Math.cos(ecl), sinEcl = Math.sin(ecl);
        // Rotates ecliptic coordinates about the x axis by the obliquity into the equatorial
        // frame; x is unchanged.
        return new double[] {
            distance * cosLat * Math.cos(moonLongitude),
            cosEcl * eclipticY - sinEcl * eclipticZ,
            sinEcl * eclipticY + cosEcl * eclipticZ
        };
    }

    private static double eclipticTilt(double days) {
        // Linear mean obliquity of the ecliptic.
        return Math.toRadians(23.4393 - 3.563e-07 * days);
    }

    private static double angle(double degrees) {
        // Reduces large element values before conversion; negative inputs stay negative, which sin
        // and cos accept.
        return Math.toRadians(degrees % 360.0);
    }
}
