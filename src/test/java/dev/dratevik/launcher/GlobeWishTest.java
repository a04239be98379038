/*
 * Tests GlobeWish's rule for wish minutes and its fade, then draws the dream's GlobeCaption with
 * and without a wish age. Comparing pixel boxes shows the credit and meteors appear only during a
 * wish.
 */
package dev.dratevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import dev.dratevik.standin.DreamHost;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlobeWishTest {
    private static boolean wish(String utc) {
        // Turns an ISO UTC instant into epoch milliseconds for the check.
        return GlobeWish.isWishMinute(Instant.parse(utc).toEpochMilli());
    }

    @Test
    public void wishMinutesFollowTallinnWinterAndSummerTime() {
        // Tallinn is UTC+2 in winter and UTC+3 in summer, so 09:11Z in January and 08:11Z in July
        // are both 11:11 local. 20:22Z and 19:22Z are 22:22 local. The whole minute counts, up to
        // .999 seconds.
        assertTrue(wish("2026-01-15T09:11:00Z"));
        assertTrue(wish("2026-01-15T09:11:59.999Z"));
        assertFalse(wish("2026-01-15T09:12:00Z"));
        assertFalse(wish("2026-01-15T08:11:30Z"));
        assertTrue(wish("2026-01-15T20:22:10Z"));
        assertTrue(wish("2026-07-15T08:11:10Z"));
        assertFalse(wish("2026-07-15T09:11:10Z"));
        assertTrue(wish("2026-07-15T19:22:10Z"));
        assertFalse(wish("2026-07-15T20:22:10Z"));
        // The fade is 0 at the start and end of the wish and 1 at its midpoint.
        assertEquals(0f, GlobeWish.opacity(0L), 0f);
        assertEquals(1f, GlobeWish.opacity(GlobeWish.DURATION / 2), 0f);
        assertEquals(0f, GlobeWish.opacity(GlobeWish.DURATION), 0f);
    }

    private static GlobeCaption caption(View view) {
        // Searches depth-first and returns the first GlobeCaption found, or null.
        if (view instanceof GlobeCaption) return (GlobeCaption) view;
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                GlobeCaption found = caption(((ViewGroup) view).getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Bitmap draw(GlobeCaption caption, long wishAge) {
        // Draws into a bitmap of the caption's own size; -1 is used here as the age with no wish.
        caption.setWishAge(wishAge);
        Bitmap picture = Bitmap.createBitmap(caption.getWidth(), caption.getHeight(),
                Bitmap.Config.ARGB_8888);
        caption.draw(new Canvas(picture));
        return picture;
    }

    /** Pixels that differ inside the box, in steps of two. */
    private static int changed(Bitmap first, Bitmap second, int left, int top, int right, int bottom) {
        // Compares every second pixel in the half-open box from left to right and top to bottom.
        int count = 0;
        for (int y = top; y < bottom; y += 2) {
            for (int x = left; x < right; x += 2) {
                if (first.getPixel(x, y) != second.getPixel(x, y)) count++;
            }
        }
        return count;
    }

    @Test
    public void captionDrawsMeteorsAndTheCreditOnlyDuringAWish() {
        GlobeDream dream = DreamHost.start();
        // Lets 6 s of real time pass before the caption is found and drawn.
        DreamHost.run(dream, 6_000L);
        GlobeCaption caption = caption(dream.getWindow().getDecorView());
        Bitmap plain = draw(caption, -1L);
        Bitmap wish = draw(caption, GlobeWish.DURATION / 2);
        // The credit ends at the right edge of the captions, a quarter of the way down.
        assertTrue(changed(plain, wish, 1_500, 245, 1_690, 270) > 20);
        // Meteors fall in the sky above the clock, left and right of it.
        assertTrue(changed(plain, wish, 0, 0, 1_920, 240) > 200);
        // Two plain draws match across the whole screen, so differences seen above come from the
        // wish age and not from animation.
        assertEquals(0, changed(plain, draw(caption, -1L), 0, 0, 1_920, 1_080));
        // At the full duration the credit box matches the plain draw again, because the wish has
        // faded out.
        assertEquals(0, changed(plain, draw(caption, GlobeWish.DURATION), 1_500, 245, 1_690, 270));
        DreamHost.stop(dream);
    }
}
