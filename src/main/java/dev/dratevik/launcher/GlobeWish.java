/*
 * Tests whether a time falls in the 11:11 or 22:22 minute of Tallinn local time, and shapes the
 * 16-second opacity of that wish.
 */
package dev.dratevik.launcher;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Deterministic wish scheduler for 11:11 and 22:22 Europe/Tallinn.
 * The wall clock is observed so DST and settings changes are always followed.
 */
final class GlobeWish {

    static final long DURATION = 16_000L;
    static final TimeZone TALLINN = TimeZone.getTimeZone("Europe/Tallinn");

    private GlobeWish() {
    }

    static boolean isWishMinute(long epochMillis) {
        Calendar calendar = Calendar.getInstance(TALLINN);
        calendar.setTimeInMillis(epochMillis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        return hour == 11 && minute == 11 || hour == 22 && minute == 22;
    }

    static float opacity(long ageMillis) {
        // Fades in over 1.4 s and out over the last 3.1 s with smoothstep; age 700 gives 0.5, and
        // age 16_000 gives 0.
        return smooth(ageMillis / 1_400f) * smooth((DURATION - ageMillis) / 3_100f);
    }

    private static float smooth(float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        return clamped * clamped * (3f - 2f * clamped);
    }
}
