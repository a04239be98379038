package dev.dratevik.launcher;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the two-line elements of the three satellites GlobeSatellites draws and hands them to
 * the main thread as one array, with null where a set is missing or invalid.
 */
final class GlobeOrbitFeed {
    interface Listener {
        void onOrbits(GlobeOrbit[] orbits);
    }

    /** In GlobeSatellites.COLORS order: the ISS, Tiangong and the Hubble Space Telescope. */
    static final int[] SATELLITES = {25544, 48274, 20580};
    /** Well inside the seven days either side of an epoch that GlobeOrbit accepts. */
    private static final long INTERVAL_HOURS = 12L;

    private final Handler main;
    private final String url;
    private final Listener listener;
    private volatile boolean closed;
    private ScheduledExecutorService worker;

    GlobeOrbitFeed(Context context, String url, Listener listener) {
        main = new Handler(context.getMainLooper());
        this.url = url;
        this.listener = listener;
    }

    void start() {
        worker = Executors.newSingleThreadScheduledExecutor();
        worker.scheduleWithFixedDelay(this::fetch, 0L, INTERVAL_HOURS, TimeUnit.HOURS);
    }

    void close() {
        closed = true;
        if (worker != null) worker.shutdownNow();
    }

    private void fetch() {
        GlobeOrbit[] orbits = new GlobeOrbit[SATELLITES.length];
        for (int index = 0; index < SATELLITES.length; index++) {
            int satellite = SATELLITES[index];
            try {
                orbits[index] = GlobeOrbit.parse(
                        LiveFeed.download(String.format(Locale.ROOT, url, satellite)), satellite);
            } catch (IOException error) {
                Log.w("SmartGlobe", "Could not fetch the elements of " + satellite, error);
            }
        }
        main.post(() -> {
            if (!closed) listener.onOrbits(orbits);
        });
    }
}
