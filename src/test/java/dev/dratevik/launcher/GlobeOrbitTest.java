/*
 * Tests the orbit feed and the element-set parser. FeedServer serves copies of the sample sets
 * with now as their epoch, and GlobeOrbitFeed fetches them from the port named in the resource
 * URL. GlobeOrbit.parse is fed lines altered one field at a time, each re-checksummed with
 * FeedServer.withChecksum, so only the intended fault can cause the rejection. The field now is
 * shared as both the epoch and the time the orbits are checked at.
 */
package dev.dratevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import dev.dratevik.smartglobe.R;
import dev.dratevik.standin.FeedServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlobeOrbitTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();
    /**
     * Taken once per test instance, so the epoch written into the elements and the times checked
     * against it coincide.
     */
    private final long now = System.currentTimeMillis();

    /** The stand-in's ISS elements with now as their epoch. */
    private String[] station() throws Exception {
        String sample = new String(Files.readAllBytes(Paths.get("stubs/feed/orbits/25544.txt")),
                StandardCharsets.UTF_8);
        // elements always ends with a newline, so the split gives exactly two lines; String.split
        // drops the trailing empty string.
        return FeedServer.elements(sample, now).split("\n");
    }

    private static GlobeOrbit[] fetch(Context context, String url) throws InterruptedException {
        // A one-slot array lets the callback lambda store the result.
        GlobeOrbit[][] arrived = new GlobeOrbit[1][];
        GlobeOrbitFeed feed = new GlobeOrbitFeed(context, url, orbits -> arrived[0] = orbits);
        feed.start();
        // Polls for up to 300 × 50 ms, that is 15 s, idling the main looper so callbacks posted
        // there run; returns null if nothing arrived, and the feed is closed either way.
        for (int wait = 0; wait < 300 && arrived[0] == null; wait++) {
            Thread.sleep(50L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        feed.close();
        return arrived[0];
    }

    @Test
    public void orbitFeedHandsOverThreeOrbitsWithNullForABadChecksum() throws Exception {
        Path folder = temporary.newFolder().toPath();
        FeedServer.write(Paths.get("stubs", "feed"), folder, now);
        Context context = RuntimeEnvironment.getApplication();
        String url = context.getString(R.string.globe_orbit_url);
        // The server takes its port from the configured URL, so the feed reaches it unchanged.
        HttpServer server = FeedServer.serve(folder, new URL(url).getPort());
        try {
            GlobeOrbit[] orbits = fetch(context, url);
            assertEquals(3, orbits.length);
            for (GlobeOrbit orbit : orbits) assertTrue(orbit.usableAt(now));
            float[] station = orbits[0].worldAt(now);
            // The station's position vector, whose length is the square root of its dot product
            // with itself, must measure 1.06 within 0.015.
            assertEquals(1.06, Math.sqrt(GlobeCamera.dot(station, station)), 0.015);

            Path tiangong = folder.resolve("orbits/48274.txt");
            String[] lines = new String(Files.readAllBytes(tiangong), StandardCharsets.UTF_8).split("\n");
            // The checksum is column 69, index 68; adding 1 modulo 10 always changes it, e.g. '7'
            // becomes '8' and '9' becomes '0'.
            char checksum = (char) ('0' + (lines[0].charAt(68) - '0' + 1) % 10);
            Files.write(tiangong, (lines[0].substring(0, 68) + checksum + "\n" + lines[1] + "\n")
                    .getBytes(StandardCharsets.UTF_8));
            orbits = fetch(context, url);
            assertNotNull(orbits[0]);
            // Only the altered second set comes back null; the other two still parse.
            assertNull(orbits[1]);
            assertNotNull(orbits[2]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void parseChecksLinesNumbersChecksumAndElementLimits() throws Exception {
        String[] iss = station();
        // A CR before the newline and a trailing newline are both accepted.
        assertNotNull(GlobeOrbit.parse(iss[0] + "\r\n" + iss[1] + "\n", 25544));
        // Rejected in turn: swapped lines, a different catalogue number, a trailing space and a
        // third line.
        assertNull(GlobeOrbit.parse(iss[1] + "\n" + iss[0], 25544));
        assertNull(GlobeOrbit.parse(iss[0] + "\n" + iss[1], 25545));
        assertNull(GlobeOrbit.parse(iss[0] + " \n" + iss[1], 25544));
        assertNull(GlobeOrbit.parse(iss[0] + "\n" + iss[1] + "\n" + iss[1], 25544));
        // Adding 5 modulo 10 always gives a different digit.
        char wrong = (char) ('0' + (iss[1].charAt(68) - '0' + 5) % 10);
        assertNull(GlobeOrbit.parse(iss[0] + "\n" + iss[1].substring(0, 68) + wrong, 25544));

        // A falling mean motion: '-' adds 1 to the checksum.
        String falling = FeedServer.withChecksum(
                iss[0].substring(0, 33) + "-" + iss[0].substring(34, 68));
        assertNotNull(GlobeOrbit.parse(falling + "\n" + iss[1], 25544));
        // Adding 9 modulo 10 subtracts one, giving the checksum as if '-' counted 0, which must be
        // rejected.
        char unsigned = (char) ('0' + (falling.charAt(68) - '0' + 9) % 10);
        assertNull(GlobeOrbit.parse(falling.substring(0, 68) + unsigned + "\n" + iss[1], 25544));

        String[] outside = {"18.00000000", "00.00000000"};
        for (String motion : outside) {
            String line = FeedServer.withChecksum(iss[1].substring(0, 52) + motion + iss[1].substring(63, 68));
            assertNull(motion, GlobeOrbit.parse(iss[0] + "\n" + line, 25544));
        }
        // Replaces the eccentricity field, indices 26 to 32, with a value containing a minus sign.
        String badEccentricity = FeedServer.withChecksum(iss[1].substring(0, 26) + "00-4500"
                + iss[1].substring(33, 68));
        assertNull(GlobeOrbit.parse(iss[0] + "\n" + badEccentricity, 25544));
    }

    @Test
    public void usableForSevenDaysEitherSideAndOccludedBehindTheGlobe() throws Exception {
        String[] iss = station();
        GlobeOrbit orbit = GlobeOrbit.parse(iss[0] + "\n" + iss[1], 25544);
        // 604,800,000 ms; the window is inclusive at exactly one week and closed one millisecond
        // beyond.
        long week = 7L * 86_400_000L;
        assertTrue(orbit.usableAt(orbit.epoch + week));
        assertTrue(orbit.usableAt(orbit.epoch - week));
        assertFalse(orbit.usableAt(orbit.epoch + week + 1L));
        assertFalse(orbit.usableAt(orbit.epoch - week - 1L));
        // The epoch is written as a day fraction with 8 decimals, about 0.86 ms resolution, so it
        // comes back within 1 s of now.
        assertEquals(now, orbit.epoch, 1_000L);

        // A point behind the globe near the axis is hidden, the same point in front is not, and
        // one far to the side is not. The points at z 2.2 and 3 count as occluded too, so a
        // positive z alone does not make a point visible.
        assertTrue(GlobeOrbit.isOccluded(new float[] {0f, 0f, -1.1f}));
        assertFalse(GlobeOrbit.isOccluded(new float[] {0f, 0f, 1.1f}));
        assertFalse(GlobeOrbit.isOccluded(new float[] {3f, 0f, -1f}));
        assertTrue(GlobeOrbit.isOccluded(new float[] {0.5f, 0f, -1.05f}));
        assertTrue(GlobeOrbit.isOccluded(new float[] {0f, 0f, 2.2f}));
        assertTrue(GlobeOrbit.isOccluded(new float[] {0f, 0f, 3f}));
    }
}
