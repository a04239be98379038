/*
 * Stand-in for Android's dream manager: the host run that starts GlobeDream under Robolectric as
 * the system would (a service with a window whose decor view is added to the window manager, then
 * onDreamingStarted), lets it run, draws the window at 1920x1080 into target/dream.png, prints the
 * caption's description and stops the dream (onDreamingStopped, then the window is removed).
 * Run it with: mvn test -Dtest=DreamHost
 */
package dev.dratevik.standin;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.android.internal.policy.PhoneWindow;

import dev.dratevik.launcher.GlobeDream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DreamHost {
    @Test
    public void run() throws IOException {
        GlobeDream dream = start();
        run(dream, 8_000L);
        Bitmap picture = draw(dream);
        try (OutputStream output = new FileOutputStream("target/dream.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Wrote target/dream.png");
        System.out.println(description(dream.getWindow().getDecorView()));
        stop(dream);
    }

    /** Creates the service, attaches its window and starts dreaming. */
    public static GlobeDream start() {
        GlobeDream dream = Robolectric.setupService(GlobeDream.class);
        WindowManager manager = dream.getSystemService(WindowManager.class);
        PhoneWindow window = new PhoneWindow(dream);
        // As DreamService.attach asks for its window.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setWindowManager(manager, null, "GlobeDream", true);
        window.setCallback(dream);
        ReflectionHelpers.setField(dream, "mWindow", window);
        manager.addView(window.getDecorView(), window.getAttributes());
        shadowOf(Looper.getMainLooper()).idle();
        dream.onDreamingStarted();
        return dream;
    }

    /**
     * Lets real time pass, moving the main looper's uptime along with it, and draws the window
     * about ten times a second as the display would.
     */
    public static void run(GlobeDream dream, long millis) {
        long last = System.nanoTime();
        long drawn = last;
        long end = last + millis * 1_000_000L;
        while (last < end) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return;
            }
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            if (now - drawn >= 100_000_000L) {
                draw(dream);
                drawn = now;
            }
        }
    }

    /** Stops as the system does: onDreamingStopped, then the window is removed. */
    public static void stop(GlobeDream dream) {
        dream.onDreamingStopped();
        dream.getSystemService(WindowManager.class)
                .removeViewImmediate(dream.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Bitmap draw(GlobeDream dream) {
        View decor = dream.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        return picture;
    }

    /** The first content description in the tree: the caption's. */
    public static CharSequence description(View view) {
        if (view.getContentDescription() != null) return view.getContentDescription();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                CharSequence found = description(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }
}
