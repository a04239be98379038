/*
 * Runs all its work on one worker thread: a restore of the kept feed is queued first, and then a
 * fetch runs at once and again five minutes after each one finishes. Since the executor is
 * single-threaded, any cached snapshot is posted before the first fresh one. A snapshot reaches
 * the main thread through handOver, which drops it if close has run by the time it is delivered.
 */
package dev.dratevik.launcher;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Fetches the service feed on a worker thread and hands each snapshot that parses to the main
 * thread. The last feed that parsed is kept in the app's files and handed over first, marked
 * cached, at the next start.
 */
final class LiveFeed {
    interface Listener {
        void onSnapshot(FeedSnapshot snapshot);
    }

    private static final long INTERVAL_MINUTES = 5L;
    /**
     * Applies separately to connecting and to each read, so a slow download can take longer than
     * this in total.
     */
    private static final int TIMEOUT_MILLIS = 15_000;

    private final Handler main;
    private final File kept;
    private final Listener listener;
    /**
     * Volatile because configure runs on the caller's thread and fetch reads the value on the
     * worker; a new address takes effect from the next fetch.
     */
    private volatile String url;
    private volatile boolean closed;
    private ScheduledExecutorService worker;

    LiveFeed(Context context, Listener listener) {
        main = new Handler(context.getMainLooper());
        kept = new File(context.getFilesDir(), "feed.json");
        this.listener = listener;
    }

    void configure(String url) {
        this.url = url;
    }

    void start() {
        worker = Executors.newSingleThreadScheduledExecutor();
        // Queued before the schedule, so the single worker always tries the kept feed before the
        // first download.
        worker.execute(this::restore);
        worker.scheduleWithFixedDelay(this::fetch, 0L, INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    void close() {
        closed = true;
        // shutdownNow interrupts a running fetch and cancels later runs; closed also stops
        // snapshots that are already posted.
        if (worker != null) worker.shutdownNow();
    }

    private void restore() {
        if (!kept.isFile()) return;
        try {
            FeedSnapshot snapshot;
            try (InputStream input = new FileInputStream(kept)) {
                snapshot = FeedSnapshot.parse(read(input));
            }
            // Marked cached only after a full parse, so a kept file that fails to parse is logged
            // and nothing is shown from it.
            snapshot.markCached();
            handOver(snapshot);
        } catch (IOException | JSONException error) {
            Log.w("SmartGlobe", "Could not read the kept feed", error);
        }
    }

    private void fetch() {
        // A failed fetch or a feed that fails to parse leaves what is shown as it is.
        try {
            String raw = download(url);
            FeedSnapshot snapshot = FeedSnapshot.parse(raw);
            // The raw text is saved to a side file and renamed over the kept one, and only after
            // it parses, so the kept file holds a complete feed that parsed.
            File next = new File(kept.getPath() + ".new");
            try (FileOutputStream output = new FileOutputStream(next)) {
                output.write(raw.getBytes(StandardCharsets.UTF_8));
            }
            if (!next.renameTo(kept)) throw new IOException("Could not keep the feed");
            handOver(snapshot);
        } catch (IOException | JSONException error) {
            Log.w("SmartGlobe", "Could not fetch the feed", error);
        }
    }

    private void handOver(FeedSnapshot snapshot) {
        // Delivered on the main looper; the check runs there, at delivery time, not when the post
        // is made.
        main.post(() -> {
            if (!closed) listener.onSnapshot(snapshot);
        });
    }

    /** A plain GET; anything but 200 fails. */
    static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Redirects and errors give a code other than 200 and end here; the finally block
            // still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + address);
            }
            try (InputStream input = connection.getInputStream()) {
                return read(input);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The whole stream as UTF-8 text; the caller closes it. */
    static String read(InputStream input) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Bytes are collected before decoding, so a multi-byte UTF-8 character split across two
        // reads still decodes correctly.
        for (int read; (read = input.read(buffer)) != -1; ) text.write(buffer, 0, read);
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }
}
