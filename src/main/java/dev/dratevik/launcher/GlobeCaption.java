/*
 * Draws everything overlaid on the globe view: the large clock, location, date, weather, a month
 * calendar strip, meteors and a credit. A single-thread worker renders the clock as a bitmap once
 * per minute, tinted with a palette sampled from Earth-color assets for the current month, and
 * posts it back to the main thread. A revision counter lets stale results be discarded and their
 * bitmaps recycled. Callers run start(), then feed update() with the time and weather, and call
 * reveal() once the globe is visible. The first draw with a clock frame starts a timed intro: the
 * clock slides in, then the captions fade in.
 */
package dev.dratevik.launcher;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import dev.dratevik.smartglobe.R;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

final class GlobeCaption extends View {
    private static final float LEFT_EDGE = 0.1234375f;
    private static final float RIGHT_EDGE = 0.8802083f;
    private static final long CAPTION_INTRO_MILLIS = 850L;
    private static final long CLOCK_INTRO_MILLIS = 3_000L;
    private static final long DIGIT_FADE_MILLIS = 300L;
    /**
     * Day labels "1" to "31", built once so the calendar loop does not allocate strings while
     * drawing.
     */
    private static final String[] MONTH_DAYS = new String[31];

    static {
        for (int day = 0; day < MONTH_DAYS.length; day++) {
            MONTH_DAYS[day] = String.valueOf(day + 1);
        }
    }

    private final AssetManager assets;
    private final TextPaint ink = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint calendarShade = new Paint();
    private final Path sky = new Path();
    private final GlobeClock clock;
    private final GlobeMeteors meteors = new GlobeMeteors();
    private final Calendar calendar = Calendar.getInstance(GlobeWish.TALLINN);
    private final WeatherGlyph weatherSymbol;
    private final RectF clockPosition = new RectF();
    private final Rect temperatureBounds = new Rect();
    private final String location;
    private final String milkyWayCredit;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SimpleDateFormat weekdayFormat = LiveTime.format("EEEE", Locale.ENGLISH);
    private final SimpleDateFormat dateFormat = LiveTime.format("dd MMM", Locale.ENGLISH);
    private final Typeface infoFace;

    private ExecutorService worker;
    private GlobeClock.Frame clockFrame;
    private GlobeClock.Frame previousClockFrame;
    /**
     * Written on the worker thread and kept between renders, so the palette is sampled again only
     * when the month changes.
     */
    private volatile GlobeClockPalette sampledLand;
    private Future<?> pending;

    /**
     * Raised for each clock request and by stop(); a posted result is applied only while it still
     * matches.
     */
    private int revision;
    private boolean globeReady;
    private long digitFadeStarted;
    /**
     * Minute (epoch millis / 60000) of the last requested clock render; Long.MIN_VALUE forces the
     * next call to render.
     */
    private long requestedMinute = Long.MIN_VALUE;
    /**
     * -1 means the intro has not started, and the next onDraw with a clock frame starts it.
     */
    private long introStart = -1L;
    private String time = "";
    private String weekday = "";
    private String day = "";
    private String temperature = "";
    private String condition = "";
    private int month;
    private int today;
    private int daysInMonth;
    private int firstWeekday;
    private long now;
    private GlobeClockPalette.Ink captionInk = GlobeClockPalette.night();
    /**
     * -1 hides the meteors and the credit.
     */
    private long wishAge = -1L;

    GlobeCaption(Context context) {
        super(context);
        assets = context.getAssets();
        clock = new GlobeClock(Typeface.createFromAsset(assets, "fonts/league-gothic.ttf"));
        infoFace = Typeface.createFromAsset(assets, "fonts/space-grotesk-medium.ttf");
        weatherSymbol = new WeatherGlyph(context);
        location = context.getString(R.string.globe_location);
        milkyWayCredit = context.getString(R.string.milky_way_credit);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Resets the intro and wish state so a restart plays the intro again, and creates a fresh
     * worker because stop() shuts the old one down.
     */
    void start() {
        globeReady = false;
        introStart = -1L;
        wishAge = -1L;
        worker = Executors.newSingleThreadExecutor();
        scheduleClock();
    }

    void reveal() {
        globeReady = true;
        invalidate();
    }

    /**
     * Raising the revision makes any in-flight result fail its check and be recycled instead of
     * shown.
     */
    void stop() {
        revision++;
        requestedMinute = Long.MIN_VALUE;
        if (worker != null) worker.shutdownNow();
        worker = null;
        pending = null;
        clockFrame = null;
        previousClockFrame = null;
        globeReady = false;
    }

    /**
     * Returns the month number, 1 to 12.
     */
    int update(long wallTimeMillis, FeedSnapshot.Weather weather) {
        now = wallTimeMillis;
        time = LiveTime.clock(wallTimeMillis);
        Date date = new Date(wallTimeMillis);
        String nextWeekday = weekdayFormat.format(date).toUpperCase(Locale.ROOT);
        String nextDate = dateFormat.format(date).toUpperCase(Locale.ROOT);
        calendar.setTimeInMillis(wallTimeMillis);
        month = calendar.get(Calendar.MONTH) + 1;
        // Called only after now, time and month are set, because the render request captures all
        // three.
        scheduleClock();
        today = calendar.get(Calendar.DAY_OF_MONTH);
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Moves the calendar to the first of the month, which is why today and daysInMonth must be
        // read before this line.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Gives 0 for Sunday up to 6 for Saturday, the weekday of the first day of the month.
        firstWeekday = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        String nextTemperature = weather == null ? "" : Math.round(weather.celsius) + "\u00b0";
        String nextCondition = weather == null ? "" : weather.condition;
        // The clock time is not part of this check; its changes reach the screen through the
        // posted clock frame.
        boolean changed = !nextWeekday.equals(weekday) || !nextDate.equals(day)
                || !nextTemperature.equals(temperature) || !nextCondition.equals(condition);
        if (changed) {
            weekday = nextWeekday;
            day = nextDate;
            temperature = nextTemperature;
            condition = nextCondition;
            weatherSymbol.setCondition(nextCondition);
            invalidate();
        }
        String nextAccessibilityText = location + ", " + time + ", " + weekday + " " + day;
        if (weather != null) {
            nextAccessibilityText += ", " + getContext().getString(R.string.globe_weather,
                    Math.round(weather.celsius), weather.condition);
        }
        CharSequence current = getContentDescription();
        // A null description is treated as empty, and the description is set only when the text
        // differs.
        if (!nextAccessibilityText.contentEquals(current != null ? current : "")) {
            setContentDescription(nextAccessibilityText);
        }
        return month;
    }

    void setWishAge(long ageMillis) {
        if (wishAge == ageMillis) return;
        wishAge = ageMillis;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        float[] frame = GlobeCamera.frame(width, height);
        sky.reset();
        // The globe center sits below the bottom edge: at 1920x1080 it is at y = 1080 + 162 = 1242
        // with radius 734.4, so the disc reaches up to about y = 508.
        sky.addCircle(frame[0], height - frame[1], frame[2], Path.Direction.CW);
        // Inverse fill makes the path cover everything outside the disc, so clipping to it keeps
        // drawing off the globe.
        sky.setFillType(Path.FillType.INVERSE_WINDING);
        if (height > 0) {
            calendarShade.setShader(new LinearGradient(0f, height * 0.78f, 0f, height,
                    0x00030408, 0x6b030408, Shader.TileMode.CLAMP));
        }
        // Drops the old frames and the minute guard so the clock is rendered again at the new
        // size.
        requestedMinute = Long.MIN_VALUE;
        clockFrame = null;
        previousClockFrame = null;
        scheduleClock();
    }

    private void scheduleClock() {
        int width = getWidth();
        int height = getHeight();
        final long requestedNow = now;
        long minute = requestedNow / 60_000L;
        // Skips until there is a worker, a laid-out size and a formatted time, and skips repeat
        // calls within the same minute.
        if (worker == null || width <= 0 || height <= 0 || time.isEmpty() || minute == requestedMinute) {
            return;
        }
        requestedMinute = minute;
        int request = ++revision;
        // Copied into locals on the main thread because the worker task must not read fields that
        // update() keeps changing.
        final int requestedMonth = month;
        final String requestedTime = time;
        // Cancel without interrupt: a render already running finishes, but its result fails the
        // revision check.
        if (pending != null) pending.cancel(false);
        pending = worker.submit(() -> {
            GlobeClockPalette.Ink nextInk = GlobeClockPalette.night();
            try {
                GlobeClockPalette palette = sampledLand;
                if (palette == null || palette.month != requestedMonth) {
                    palette = new GlobeClockPalette(assets, requestedMonth);
                    sampledLand = palette;
                }
                nextInk = palette.at(requestedNow);
            } catch (IOException exception) {
                Log.w("SmartGlobe", "Could not sample the Earth colors", exception);
            }
            GlobeClock.Frame frame = clock.render(requestedTime, width, height, nextInk);
            GlobeClockPalette.Ink renderedInk = nextInk;
            // The result is applied on the main thread, where revision, worker and the frame
            // fields are read and written.
            main.post(() -> {
                if (request == revision && worker != null) {
                    pending = null;
                    long current = SystemClock.uptimeMillis();
                    // A digit crossfade only starts after the clock intro has finished and when
                    // the displayed text actually differs.
                    if (clockFrame != null && introStart >= 0L
                            && current - introStart >= CLOCK_INTRO_MILLIS
                            && !clockFrame.time.equals(frame.time)) {
                        previousClockFrame = clockFrame;
                        digitFadeStarted = current;
                    }
                    clockFrame = frame;
                    captionInk = renderedInk;
                    invalidate();
                } else {
                    frame.bitmap.recycle();
                }
            });
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!globeReady) return;
        if (introStart < 0L) {
            if (clockFrame == null) return;
            introStart = SystemClock.uptimeMillis();
        }
        long phase = SystemClock.uptimeMillis() - introStart;
        long totalIntro = CLOCK_INTRO_MILLIS + CAPTION_INTRO_MILLIS;
        // Keeps requesting frames until both intro stages are over.
        if (phase < totalIntro) postInvalidateOnAnimation();
        float width = getWidth();
        float height = getHeight();
        // Scale factor relative to 1920x1080, using the tighter axis.
        float base = Math.min(width / 1920f, height / 1080f);
        if (wishAge >= 0L) {
            canvas.save();
            canvas.clipPath(sky);
            meteors.draw(canvas, wishAge, width, height);
            canvas.restore();
        }
        if (clockFrame != null) drawClock(canvas, base, GlobeCamera.easeOut(phase, CLOCK_INTRO_MILLIS));
        // Captions start only after the clock intro: with phase 3425 this is ease(425, 850) = 0.5.
        float caption = ease(phase - CLOCK_INTRO_MILLIS, CAPTION_INTRO_MILLIS);
        if (caption <= 0f) return;
        drawCaptions(canvas, width, height, base, caption);
        drawCalendar(canvas, width, height, base, caption);
        if (wishAge >= 0L) {
            ink.setTextSize(15f * base);
            ink.setColor(fade(captionInk.captionLabel,
                    caption * GlobeWish.opacity(wishAge)));
            canvas.drawText(milkyWayCredit,
                    width * RIGHT_EDGE - ink.measureText(milkyWayCredit),
                    height * 0.246f, ink);
        }
    }

    private void drawClock(Canvas canvas, float base, float progress) {
        clockPosition.set(clockFrame.destination);
        // Slides the clock up from 240 scaled pixels below its place as progress rises to 1.
        clockPosition.offset(0f, (1f - progress) * 240f * base);
        ink.setAlpha(Math.round(progress * 255f));
        canvas.save();
        canvas.clipPath(sky);
        if (previousClockFrame != null) {
            long elapsed = SystemClock.uptimeMillis() - digitFadeStarted;
            if (elapsed < DIGIT_FADE_MILLIS) {
                drawDigitFade(canvas, ease(elapsed, DIGIT_FADE_MILLIS));
                postInvalidateOnAnimation();
            } else {
                // Once the fade has ended the old frame is dropped and the plain path is used.
                previousClockFrame = null;
                canvas.drawBitmap(clockFrame.bitmap, null, clockPosition, ink);
            }
        } else {
            canvas.drawBitmap(clockFrame.bitmap, null, clockPosition, ink);
        }
        canvas.restore();
    }

    private void drawDigitFade(Canvas canvas, float progress) {
        float left = clockPosition.left;
        // Each character gets a vertical strip ending at its cut position, and the last strips
        // extend to the right edge of the clock; unchanged characters draw at full opacity.
        for (int index = 0; index < clockFrame.time.length(); index++) {
            float right = index < clockFrame.cuts.length ? clockFrame.cuts[index]
                    : clockPosition.right;
            canvas.save();
            canvas.clipRect(left, clockPosition.top, right, clockPosition.bottom);
            boolean changed = clockFrame.time.charAt(index)
                    != previousClockFrame.time.charAt(index);
            if (changed) {
                ink.setAlpha(Math.round((1f - progress) * 255f));
                // The old frame is drawn at its own destination, without the intro offset.
                canvas.drawBitmap(previousClockFrame.bitmap, null,
                        previousClockFrame.destination, ink);
            }
            ink.setAlpha(changed ? Math.round(progress * 255f) : 255);
            canvas.drawBitmap(clockFrame.bitmap, null, clockPosition, ink);
            canvas.restore();
            left = right;
        }
    }

    private void drawCalendar(Canvas canvas, float width, float height, float base, float progress) {
        // Also covers the state before the first update(), when daysInMonth is 0.
        if (daysInMonth < 28) return;
        calendarShade.setAlpha(Math.round(progress * 255f));
        canvas.drawRect(0f, height * 0.78f, width, height, calendarShade);

        float left = width * LEFT_EDGE;
        float right = width * RIGHT_EDGE;
        float top = height * 0.88f;
        float dotRadius = 16f * base;
        float start = left + dotRadius;
        float end = right - dotRadius;
        // At 1920 wide the strip runs from x 253 to 1674, so a 31-day month places days about 47.4
        // pixels apart.
        float spread = (end - start) / (daysInMonth - 1);
        ink.setTextSize(20f * base);
        ink.setShadowLayer(3f * base, 0f, base, 0xd5030408);
        // Baseline chosen so the text is vertically centered on top, which is also where the
        // current-day circle is centered.
        float centerY = top - (ink.ascent() + ink.descent()) * 0.5f;
        for (int index = 0; index < daysInMonth; index++) {
            float x = start + index * spread;
            int weekday = (firstWeekday + index) % 7;
            // Weekday 0 is Sunday and 6 is Saturday, drawn bold and in the brighter caption color.
            boolean weekend = weekday == 0 || weekday == 6;
            boolean currentDay = today == index + 1;
            ink.setFakeBoldText(weekend);
            int textColor = currentDay || weekend ? captionInk.caption : captionInk.captionLabel;
            ink.setColor(fade(textColor, progress * (currentDay ? 1f : 0.86f)));
            String label = MONTH_DAYS[index];
            canvas.drawText(label, x - ink.measureText(label) * 0.5f, centerY, ink);
            if (currentDay) {
                ink.setStyle(Paint.Style.STROKE);
                ink.setStrokeWidth(1.25f * base);
                canvas.drawCircle(x, top, dotRadius, ink);
                ink.setStyle(Paint.Style.FILL);
            }
        }
        // The shared paint is reset because the caption and credit drawing reuse it.
        ink.setFakeBoldText(false);
        ink.clearShadowLayer();
    }

    private void drawCaptions(Canvas canvas, float width, float height, float base, float progress) {
        float left = width * LEFT_EDGE;
        float right = width * RIGHT_EDGE;
        float top = height * 0.14814815f;
        ink.setTypeface(infoFace);
        ink.setColor(fade(captionInk.captionLabel, progress));
        drawLabel(canvas, location.toUpperCase(Locale.ROOT), left, top, 3.4f * base, base, false);
        drawLabel(canvas, weekday, right, top, 3.7f * base, base, true);
        ink.setTextSize(44f * base);
        ink.setColor(fade(captionInk.caption, progress));
        canvas.drawText(day, right - ink.measureText(day), top + 59f * base, ink);
        // Without weather, the temperature, symbol, orbit and condition line are all skipped.
        if (temperature.isEmpty()) return;

        float lower = top + 66f * base;
        ink.setTextSize(56f * base);
        canvas.drawText(temperature, left, lower, ink);
        ink.getTextBounds(temperature, 0, temperature.length(), temperatureBounds);
        float symbolCenterX = left + ink.measureText(temperature) + 39f * base;
        // Vertical center of the drawn temperature glyphs, taken from their bounds.
        float symbolCenterY = lower + (temperatureBounds.top + temperatureBounds.bottom) / 2f;
        if (weatherSymbol.hasSymbol()) {
            drawWeatherOrbit(canvas, symbolCenterX, symbolCenterY, base, progress);
            // restoreToCount returns to this level whether or not the alpha layer was pushed.
            int checkpoint = canvas.getSaveCount();
            if (progress < 1f) {
                float radius = 15f * base;
                canvas.saveLayerAlpha(symbolCenterX - radius, symbolCenterY - radius,
                        symbolCenterX + radius, symbolCenterY + radius,
                        Math.round(progress * 255f));
            }
            weatherSymbol.drawAt(canvas, symbolCenterX, symbolCenterY, 26f * base,
                    captionInk.weatherAccent);
            canvas.restoreToCount(checkpoint);
        }
        ink.setTextSize(20f * base);
        ink.setColor(fade(captionInk.captionLabel, progress));
        // The condition text is cut with an ellipsis to fit one eighth of the view width.
        canvas.drawText(TextUtils.ellipsize(condition, ink, width * 0.125f,
                TextUtils.TruncateAt.END).toString(), left, top + 93f * base, ink);
    }

    private void drawLabel(Canvas canvas, String value, float x, float y,
                           float spacing, float base, boolean rightAligned) {
        ink.setTextSize(17f * base);
        // For right alignment x is moved left by all glyph widths plus one spacing gap between
        // each pair, so the last glyph ends at x.
        if (rightAligned) {
            for (int index = 0; index < value.length(); index++) {
                x -= ink.measureText(value, index, index + 1);
            }
            x -= Math.max(0, value.length() - 1) * spacing;
        }
        for (int index = 0; index < value.length(); index++) {
            canvas.drawText(value, index, index + 1, x, y, ink);
            x += ink.measureText(value, index, index + 1) + spacing;
        }
    }

    private void drawWeatherOrbit(Canvas canvas, float x, float y, float base, float progress) {
        ink.setColor(captionInk.weatherAccent);
        // Two dotted arcs of 23 and 28 dots, each spanning 2.94 radians, the outer one rotated by
        // 1.3 and both flattened vertically to 0.87.
        for (int ring = 0; ring < 2; ring++) {
            float radius = (22.5f + ring * 4.7f) * base;
            int steps = 23 + ring * 5;
            for (int step = 0; step < steps; step++) {
                double fraction = step / (double) (steps - 1);
                double angle = ring * 1.3 + 0.13 + 2.94 * fraction;
                // Dots are brightest mid-arc (factor 1) and dimmest at the ends (0.33), so alpha
                // runs from about 25 to 76 at full progress.
                double alpha = Math.sin(Math.PI * fraction) * 0.67 + 0.33;
                ink.setAlpha((int) (76f * progress * alpha));
                canvas.drawCircle(x + (float) Math.cos(angle) * radius,
                        y + (float) Math.sin(angle) * radius * 0.87f,
                        0.56f * base, ink);
            }
        }
    }

    /**
     * Smoothstep clamped to 0..1; negative phases give 0, which hides the captions before their
     * start.
     */
    private static float ease(long phase, long duration) {
        float progress = Math.max(0f, Math.min(1f, phase / (float) duration));
        return progress * progress * (3f - 2f * progress);
    }

    /**
     * Scales only the alpha channel: alpha 255 at progress 0.5 becomes 128 while the RGB stays the
     * same.
     */
    private static int fade(int color, float progress) {
        int alpha = Math.round((color >>> 24) * progress);
        return (alpha << 24) | (color & 0x00ffffff);
    }
}
