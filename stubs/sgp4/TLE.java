/*
 * Stand-in for the sgp4 element-set library that GlobeOrbit imports, which no registry serves.
 * It holds only the members GlobeOrbit calls and hands parsing and SGP4 propagation on to Orekit.
 * Orekit needs no data folder here: the epoch is read on TAI and the propagator's frame is GCRF
 * standing for TEME, with no transform between them.
 */
package sgp4;

import java.util.Date;

import org.orekit.attitudes.FrameAlignedProvider;
import org.orekit.frames.Frame;
import org.orekit.frames.FramesFactory;
import org.orekit.propagation.Propagator;
import org.orekit.propagation.analytical.tle.TLEPropagator;
import org.orekit.time.TimeScale;
import org.orekit.time.TimeScalesFactory;
import org.orekit.utils.PVCoordinates;

public final class TLE {
    private static final TimeScale CLOCK = TimeScalesFactory.getTAI();
    private static final Frame TEME = FramesFactory.getGCRF();

    private org.orekit.propagation.analytical.tle.TLE elements;
    private TLEPropagator propagator;
    private String parseErrors;
    private double revolutionsPerDay;
    private int sgp4Error;

    public TLE(String line1, String line2) {
        try {
            elements = new org.orekit.propagation.analytical.tle.TLE(line1, line2, CLOCK);
            // Read from the line itself, so a limit on it is not blurred by a unit round trip.
            revolutionsPerDay = Double.parseDouble(line2.substring(52, 63).trim());
            propagator = TLEPropagator.selectExtrapolator(elements, new FrameAlignedProvider(TEME),
                    Propagator.DEFAULT_MASS, TEME);
        } catch (RuntimeException error) {
            parseErrors = String.valueOf(error.getMessage());
        }
    }

    /** Null when both lines parsed. */
    public String getParseErrors() {
        return parseErrors;
    }

    /** The epoch as a UTC instant. */
    public Date getEpoch() {
        return elements == null ? null : elements.getDate().toDate(CLOCK);
    }

    /** Mean motion in revolutions per day. */
    public double getN() {
        return revolutionsPerDay;
    }

    public double getEcc() {
        return elements.getE();
    }

    /** Position in km and velocity in km/s, TEME, at minutes after the epoch. */
    public double[][] getRV(double minutes) {
        try {
            PVCoordinates state = propagator.getPVCoordinates(
                    elements.getDate().shiftedBy(minutes * 60d), TEME);
            sgp4Error = 0;
            return new double[][] {
                    state.getPosition().scalarMultiply(1e-3).toArray(),
                    state.getVelocity().scalarMultiply(1e-3).toArray()};
        } catch (RuntimeException error) {
            sgp4Error = 1;
            return new double[2][3];
        }
    }

    /** 0 unless the last propagation failed. */
    public int getSgp4Error() {
        return sgp4Error;
    }
}
