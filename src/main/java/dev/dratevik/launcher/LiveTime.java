package dev.dratevik.launcher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Feed freshness and Tallinn wall-clock formatting. */
final class LiveTime {
    private LiveTime() {
    }

    /** Times are epoch seconds; a time of 0 or less is never fresh. */
    static boolean fresh(long now, long time, long window) {
        return time > 0 && Math.abs(now - time) <= window;
    }

    static SimpleDateFormat format(String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(GlobeWish.TALLINN);
        return format;
    }

    /** "HH:mm" on the Tallinn clock, so digits sit at 0, 1, 3 and 4. */
    static String clock(long millis) {
        return format("HH:mm", Locale.ROOT).format(new Date(millis));
    }
}
