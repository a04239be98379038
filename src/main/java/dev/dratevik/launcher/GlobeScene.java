/*
 * Runs the full-screen globe view. start and stop pair up the GL surface, the caption, a clock
 * receiver and two URL-configured feeds, with feed doubling as the running flag so repeated calls
 * do nothing. Live snapshots reach the caption through update, and the month it returns goes to
 * the renderer; orbit lists go straight to the renderer. refreshSky reposts itself to drive camera
 * turns, wish fades and redraw cadence, and the clock receiver restarts it.
 */
package dev.dratevik.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dev.dratevik.smartglobe.R;

/** The television surface: a paused-by-default GL sphere over a minimal caption. */
final class GlobeScene extends FrameLayout {
    private static final long SKY_INTERVAL = 5_000L;
    private static final long SATELLITE_INTERVAL = 1_000L;
    private static final long MOTION_FRAME_INTERVAL = 33L;
    private final GlobeRenderer renderer;
    private final GLSurfaceView surface;
    private final GlobeCaption caption;
    private LiveFeed feed;
    private GlobeOrbitFeed orbitFeed;
    private FeedSnapshot snapshot = FeedSnapshot.EMPTY;
    /**
     * -1 means no turn is running; otherwise it holds the uptime when the turn began.
     */
    private long turnStarted = -1L;
    private long nextTurn;
    private long visibleSince;
    private long checkedMinute = Long.MIN_VALUE;
    private boolean wishMinute;
    private boolean awaitingArrival;

    GlobeScene(Context context) {
        super(context);
        setBackgroundColor(0xff020203);
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        caption = new GlobeCaption(context);
        // The post moves the check onto this view's thread. Comparing the token with visibleSince
        // drops callbacks from an earlier start that arrive after stop or a restart.
        renderer = new GlobeRenderer(context.getAssets(), token -> post(() -> {
            if (feed != null && visibleSince == token) {
                awaitingArrival = false;
                caption.reveal();
            }
        }));
        surface = new GLSurfaceView(context);
        surface.setEGLContextClientVersion(2);
        surface.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
        surface.setRenderer(renderer);
        // Frames render only on requestRender, so refreshSky and the orbit callback set the frame
        // rate.
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        addView(surface, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(caption, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    void start() {
        if (feed != null) return;
        long now = SystemClock.uptimeMillis();
        visibleSince = now;
        awaitingArrival = true;
        checkedMinute = Long.MIN_VALUE;
        nextTurn = now + GlobeCamera.TURN_INTERVAL;
        turnStarted = -1L;
        renderer.setMotion(-1L, 0f);
        renderer.setVisibleSince(visibleSince);
        update();
        surface.onResume();
        caption.start();
        IntentFilter clockFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        clockFilter.addAction(Intent.ACTION_TIME_CHANGED);
        // TIME_TICK arrives each minute and TIME_CHANGED on clock adjustments.
        getContext().registerReceiver(clock, clockFilter);
        feed = new LiveFeed(getContext(), snapshot -> {
            this.snapshot = snapshot;
            update();
        });
        feed.configure(getContext().getString(R.string.globe_feed_url));
        feed.start();
        orbitFeed = new GlobeOrbitFeed(getContext(), getContext().getString(R.string.globe_orbit_url),
                orbits -> {
                    renderer.setOrbits(orbits);
                    surface.requestRender();
                });
        orbitFeed.start();
        // Runs the first check now; from here the runnable keeps itself posted.
        refreshSky.run();
    }

    void stop() {
        if (feed == null) return;
        getContext().unregisterReceiver(clock);
        feed.close();
        feed = null;
        orbitFeed.close();
        orbitFeed = null;
        removeCallbacks(refreshSky);
        caption.stop();
        // -1 matches no start token, so late arrival callbacks are ignored.
        renderer.setVisibleSince(-1L);
        surface.onPause();
    }

    private void update() {
        long now = System.currentTimeMillis();
        renderer.setMonth(caption.update(now, snapshot.weather(now / 1_000L)));
    }

    private final Runnable refreshSky = new Runnable() {
        @Override public void run() {
            long now = SystemClock.uptimeMillis();
            long epochMillis = System.currentTimeMillis();
            // Minutes come from the wall clock so they follow time changes; the first run in a new
            // minute refreshes the wish flag and caption.
            long minute = epochMillis / 60_000L;
            long millisInMinute = epochMillis % 60_000L;
            if (checkedMinute != minute) {
                checkedMinute = minute;
                wishMinute = GlobeWish.isWishMinute(epochMillis);
                update();
            }
            // The age inside a wish minute during its first 16 seconds, otherwise -1.
            long wishAge = wishMinute && millisInMinute < GlobeWish.DURATION
                    ? millisInMinute : -1L;
            if (turnStarted >= 0L && now - turnStarted >= GlobeCamera.TURN_DURATION) turnStarted = -1L;

            // A camera turn starts every three minutes, but never during or right before a wish.
            if (now >= nextTurn && !awaitingArrival && turnStarted < 0L) {
                if (wishAge >= 0L) {
                    nextTurn = now + (GlobeWish.DURATION - wishAge);
                } else if (millisInMinute > 45_000L) {
                    long untilNextMinute = 60_000L - millisInMinute;
                    if (GlobeWish.isWishMinute(epochMillis + untilNextMinute)) {
                        nextTurn = now + untilNextMinute + GlobeWish.DURATION;
                    } else {
                        turnStarted = now;
                        nextTurn = now + GlobeCamera.TURN_INTERVAL;
                    }
                } else {
                    turnStarted = now;
                    nextTurn = now + GlobeCamera.TURN_INTERVAL;
                }
            }
            renderer.setMotion(turnStarted, wishAge < 0L ? 0f : GlobeWish.opacity(wishAge));
            caption.setWishAge(wishAge);
            surface.requestRender();
            long cadence = renderer.areSatellitesVisible()
                    ? SATELLITE_INTERVAL : SKY_INTERVAL;
            // && binds tighter than ||, so waiting for arrival forces 33 ms frames only during its
            // first 10 seconds.
            if (wishAge >= 0L || turnStarted >= 0L || awaitingArrival
                    && now - visibleSince < 10_000L) {
                cadence = MOTION_FRAME_INTERVAL;
            }
            long nextCheck = nextTurn > now
                    ? Math.min(cadence, nextTurn - now) : cadence;
            // The delay is cut to land on nextTurn and on the minute boundary; at 59_500 ms into a
            // minute it is at most 500 ms.
            postDelayed(this, Math.min(nextCheck, 60_000L - millisInMinute));
        }
    };

    private final BroadcastReceiver clock = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            update();
            // Removing the pending run keeps a single loop alive.
            removeCallbacks(refreshSky);
            refreshSky.run();
        }
    };
}
