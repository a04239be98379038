/*
 * Tests the weather shown by the screensaver and WeatherGlyph's choice of symbol. The first test
 * serves the sample feed with its times shifted to now and runs the dream until the caption ends
 * with the condition. It then stops the server and checks that a fresh LiveFeed on the same URL
 * still hands over a cached snapshot with that condition. The second test renders each condition's
 * symbol and compares alpha signatures to tell the shapes apart.
 */
package dev.dratevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import dev.dratevik.smartglobe.R;
import dev.dratevik.standin.DreamHost;
import dev.dratevik.standin.FeedServer;

import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherTest {
    @Rule public TemporaryFolder temporary = new TemporaryFolder();

    @Test
    public void captionShowsTheServedWeatherAndTheNextStartGetsTheKeptFeedCached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = context.getString(R.string.globe_feed_url);
        Path folder = temporary.newFolder().toPath();
        // Shifts the sample's epoch seconds by the gap to now, so its weather is current.
        FeedServer.write(Paths.get("stubs", "feed"), folder, System.currentTimeMillis());
        HttpServer server = FeedServer.serve(folder, new URL(url).getPort());
        try {
            GlobeDream dream = DreamHost.start();
            String description = "";
            // Polls for up to 100 × 100 ms of real time until the condition appears.
            for (int wait = 0; wait < 100 && !description.endsWith("cloudy"); wait++) {
                DreamHost.run(dream, 100L);
                description = String.valueOf(DreamHost.description(dream.getWindow().getDecorView()));
            }
            assertTrue(description, description.endsWith(", -3 degrees, Partly cloudy"));
            DreamHost.stop(dream);
        } finally {
            server.stop(0);
        }

        // The server is already stopped here, so whatever this feed hands over must come from what
        // the first run kept.
        List<FeedSnapshot> handed = new ArrayList<>();
        LiveFeed feed = new LiveFeed(context, handed::add);
        feed.configure(url);
        feed.start();
        // Polls for up to 100 × 50 ms, idling the looper so the handover runs; handed.get(0)
        // throws if nothing arrived.
        for (int wait = 0; wait < 100 && handed.isEmpty(); wait++) {
            Thread.sleep(50L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        feed.close();
        assertTrue(handed.get(0).isCached());
        assertEquals("Partly cloudy",
                handed.get(0).weather(System.currentTimeMillis() / 1_000L).condition);
    }

    @Test
    public void weatherGlyphPicksOneSymbolPerKindFromTheConditionsWords() {
        WeatherGlyph glyph = new WeatherGlyph(RuntimeEnvironment.getApplication());
        // The seven kinds must give seven distinct signatures.
        String[] kinds = {"Clear sky", "Partly cloudy", "Cloudy", "Fog", "Light rain", "Snow",
                "Thunderstorm"};
        Set<String> shapes = new HashSet<>();
        for (String kind : kinds) shapes.add(shape(glyph, kind));
        assertEquals(kinds.length, shapes.size());
        // Matching goes by the condition's words regardless of case, so "RAIN SHOWERS" draws the
        // same as "Light rain".
        assertEquals(shape(glyph, "Thunderstorm"), shape(glyph, "Thunderstorm with rain"));
        assertEquals(shape(glyph, "Light rain"), shape(glyph, "RAIN SHOWERS"));
        assertNotEquals(shape(glyph, "Cloudy"), shape(glyph, "Mostly sunny"));

        // An empty condition and an unknown one both leave no symbol.
        glyph.setCondition("");
        assertFalse(glyph.hasSymbol());
        glyph.setCondition("Volcanic ash");
        assertFalse(glyph.hasSymbol());
    }

    /** The symbol's drawn pixels, as a signature of its shape. */
    private static String shape(WeatherGlyph glyph, String condition) {
        glyph.setCondition(condition);
        assertTrue(condition, glyph.hasSymbol());
        // Draws at the centre of a 32x32 bitmap in opaque white. The top bit of each sampled
        // pixel's alpha, set when alpha is at least 128, gives a 256-character signature.
        Bitmap picture = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        glyph.drawAt(new Canvas(picture), 16f, 16f, 32f, 0xffffffff);
        StringBuilder signature = new StringBuilder();
        for (int y = 0; y < 32; y += 2) {
            for (int x = 0; x < 32; x += 2) signature.append(picture.getPixel(x, y) >>> 31);
        }
        return signature.toString();
    }
}
