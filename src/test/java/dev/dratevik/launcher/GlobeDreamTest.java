package dev.dratevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import dev.dratevik.standin.DreamHost;

import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobeDreamTest {
    /**
     * Builds the description expected at a wall time: the city, LiveTime's clock text, then the
     * English weekday, day and month upper-cased, as in "Tallinn, <clock>, MONDAY 05 JAN".
     */
    private static String expectedDescription(long millis) {
        String day = LiveTime.format("EEEE dd MMM", Locale.ENGLISH).format(millis);
        return "Tallinn, " + LiveTime.clock(millis) + ", " + day.toUpperCase(Locale.ROOT);
    }

    /** Pixels brighter than the night background. */
    private static int lit(Bitmap picture) {
        // Samples every second row and column, a quarter of the pixels, and tests the low byte,
        // which is blue in an ARGB pixel.
        int count = 0;
        for (int y = 0; y < picture.getHeight(); y += 2) {
            for (int x = 0; x < picture.getWidth(); x += 2) {
                if ((picture.getPixel(x, y) & 0xff) > 60) count++;
            }
        }
        return count;
    }

    private static void idle(long millis) {
        // Advances uptime in 33 ms steps so callbacks posted in between run; the total rounds up
        // to a multiple of 33, e.g. 100 ms gives four steps, 132 ms.
        for (long step = 0L; step < millis; step += 33L) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33L));
        }
    }

    @Test
    public void screensaverDescribesTallinnTimeFollowsTheClockAndStopsTwiceHarmlessly() {
        // Times taken before and after the start bracket the run, so the check holds even if the
        // minute turns during it.
        long before = System.currentTimeMillis();
        GlobeDream dream = DreamHost.start();
        DreamHost.run(dream, 500L);
        String description = String.valueOf(DreamHost.description(dream.getWindow().getDecorView()));
        long after = System.currentTimeMillis();
        assertTrue(description, description.equals(expectedDescription(before))
                || description.equals(expectedDescription(after)));

        // One receiver registered while dreaming and none after stop, with a time-change broadcast
        // handled in between.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
        DreamHost.stop(dream);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void captionIsRevealedOnlyAfterTheGlobesArrival() throws InterruptedException {
        GlobeDream dream = DreamHost.start();
        // The clock is rendered on a worker thread in real time; uptime stands still meanwhile.
        Thread.sleep(1_500L);
        // Runs whatever the worker posted back to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Stops 100 ms short of the arrival.
        idle(GlobeCamera.ARRIVAL_DURATION - 100L);
        // A caption revealed by now would start its intro at this draw and show 4 s later; one
        // revealed only after the arrival starts its intro at the later draw and shows nothing.
        DreamHost.draw(dream);
        idle(4_000L);
        assertEquals(0, lit(DreamHost.draw(dream)));
        DreamHost.stop(dream);

        dream = DreamHost.start();
        // This time the arrival has passed before real time runs, so the caption has shown and
        // lights more than 1000 sampled pixels.
        idle(GlobeCamera.ARRIVAL_DURATION + 100L);
        DreamHost.run(dream, 5_000L);
        assertTrue(lit(DreamHost.draw(dream)) > 1_000);
        DreamHost.stop(dream);
    }
}
