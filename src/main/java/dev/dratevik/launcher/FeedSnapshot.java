/*
 * Turns the service's JSON feed into a snapshot. parse throws JSONException for the whole feed
 * when the version, size limits, headlines or programme guide fail their checks. Weather and
 * nowcast objects are kept raw and re-validated on every accessor call against a caller-supplied
 * time in epoch seconds. Headlines, articles, current weather, forecast days and nowcast each
 * disappear once their LiveTime.fresh window lapses. Free text passes through text() to strip
 * control and format characters and bound its length. roster parses the channel catalogue
 * separately, and programme looks up the current or next show for a channel id.
 */
package dev.dratevik.launcher;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Strictly validated representation of the service feed.
 */
final class FeedSnapshot {
    /**
     * Shared instance with no weather or nowcast, so weather accessors give null, NaN or empty
     * results; its cached flag is as mutable as any other snapshot's.
     */
    static final FeedSnapshot EMPTY = new FeedSnapshot(null, 0L, Collections.emptyList(),
            Collections.<String, List<Programme>>emptyMap());

    /**
     * Fixed-size list from Arrays.asList: elements can be replaced but not added or removed.
     */
    static final List<Channel> FALLBACK_ROSTER = Arrays.asList(
            new Channel("elisa-01", "ETV"),
            new Channel("elisa-02", "Kanal 2"),
            new Channel("elisa-03", "TV3"),
            new Channel("elisa-04", "ETV2"));

    private final JSONObject weather;
    private final long newsTime;
    private final List<String> headlines;
    private boolean cached;
    private final Map<String, List<Programme>> schedule;
    /**
     * Assigned by parse after construction and only checked when nowcast(now) is called.
     */
    private JSONObject nowcast;
    /**
     * Replaced in parse with an unmodifiable list holding one entry per kept headline.
     */
    private List<NewsItem> articles = Collections.emptyList();

    private FeedSnapshot(JSONObject weather, long newsTime, List<String> headlines,
            Map<String, List<Programme>> schedule) {
        this.weather = weather;
        this.newsTime = newsTime;
        this.headlines = headlines;
        this.schedule = schedule;
    }

    static FeedSnapshot parse(String raw) throws JSONException {
        JSONObject root = new JSONObject(raw);
        // A missing version reads as 0 and is rejected.
        if (root.optInt("version") != 1) throw new JSONException("Unsupported feed version");

        JSONObject news = root.getJSONObject("news");
        JSONArray items = news.getJSONArray("headlines");
        JSONArray channels = root.getJSONObject("guide").getJSONArray("channels");
        // Limits are checked before any element is read, so an oversized feed fails as a whole
        // instead of being truncated.
        if (items.length() > 12 || channels.length() > 58) throw new JSONException("Feed limit exceeded");

        List<String> headlines = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            String headline = label(items.getString(i));
            // Headlines that sanitise to an empty string are dropped, so the list can be shorter
            // than the array.
            if (!headline.isEmpty()) headlines.add(headline);
        }

        Map<String, List<Programme>> guide = new HashMap<>();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject item = channels.getJSONObject(i);
            String id = item.getString("id");
            JSONArray shows = item.getJSONArray("programmes");
            // At most the current and the next programme per channel.
            if (shows.length() > 2 || guide.containsKey(id)) throw new JSONException("Invalid schedule");
            List<Programme> list = new ArrayList<>(shows.length());
            for (int j = 0; j < shows.length(); j++) {
                JSONObject show = shows.getJSONObject(j);
                long start = show.getLong("start");
                long end = show.getLong("end");
                String title = label(show.getString("title"));
                // Each programme needs a non-empty title, a positive start and an end strictly
                // after start and not past the fixed upper bound; start 100 with end 100 throws.
                if (title.isEmpty() || start <= 0 || end <= start || end > 253402300799L) {
                    throw new JSONException("Invalid programme");
                }
                list.add(new Programme(title, start, end, text(show.optString("description"), 800)));
            }
            guide.put(id, list);
        }
        // updatedAt is required and throws when absent; weather may be missing and is stored as
        // given.
        FeedSnapshot snapshot = new FeedSnapshot(root.optJSONObject("weather"), news.getLong("updatedAt"),
                headlines, guide);
        List<NewsItem> richItems = new ArrayList<>();
        JSONArray richHeadlines = news.optJSONArray("items");
        // Each kept headline is matched by sanitised title against the first twelve optional rich
        // items, first match winning; an unmatched headline still gets an entry with placeholder
        // source and empty details.
        for (String title : headlines) {
            JSONObject found = null;
            if (richHeadlines != null) {
                for (int i = 0; i < Math.min(12, richHeadlines.length()); i++) {
                    JSONObject candidate = richHeadlines.optJSONObject(i);
                    if (candidate != null && title.equals(label(candidate.optString("title")))) {
                        found = candidate;
                        break;
                    }
                }
            }
            // A source that is present but sanitises to empty is replaced by the NewsItem
            // constructor.
            String source = found == null ? "ERR" : label(found.optString("source", "ERR"));
            String description = found == null ? "" : text(found.optString("description"), 600);
            String url = found == null ? "" : ExternalLinks.article(found.optString("url"));
            // Negative publication times are clamped to 0, the same value used when there is no
            // match.
            long published = found == null ? 0 : Math.max(0L, found.optLong("publishedAt"));
            richItems.add(new NewsItem(title, source, description, url, published));
        }
        snapshot.nowcast = root.optJSONObject("nowcast");
        snapshot.articles = Collections.unmodifiableList(richItems);
        return snapshot;
    }

    /** Parses the channel catalogue; exactly 58 channels with unique ids are required. */
    static List<Channel> roster(String raw) throws JSONException {
        JSONArray rows = new JSONArray(raw);
        if (rows.length() != 58) throw new JSONException("Invalid roster");
        List<Channel> roster = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String id = row.getString("id");
            // HashSet.add returns false for an id already seen, which rejects the roster; names
            // are stored without the text() sanitising.
            if (!ids.add(id)) throw new JSONException("Duplicate channel in roster");
            roster.add(new Channel(id, row.getString("name")));
        }
        return roster;
    }

    /**
     * Untrusted text is locally bounded before any UI code can render it.
     */
    private static String label(String value) {
        // Titles, sources, conditions and providers share this 180-character bound.
        return text(value, 180);
    }

    private static String text(String value, int maximumLength) {
        // Each run of control or format characters becomes one space before trimming, so A, two
        // NUL characters and B give "A B"; the result is then cut to maximumLength chars.
        String sanitised = value.replaceAll("[\\p{Cntrl}\\p{Cf}]+", " ").trim();
        return sanitised.substring(0, Math.min(sanitised.length(), maximumLength));
    }

    Weather weather(long now) {
        // The current reading is hidden once its observation time falls outside a 7,200-second
        // freshness window.
        if (weather == null || !LiveTime.fresh(now, weather.optLong("observedAt"), 7_200)) return null;
        double celsius = weather.optDouble("celsius");
        String condition = label(weather.optString("conditions"));
        // optDouble yields NaN for a missing value, and the negated comparisons reject NaN as well
        // as readings outside -100 to 65.
        if (!(celsius >= -100) || !(celsius <= 65) || condition.isEmpty()) return null;
        return new Weather(celsius, condition);
    }

    void markCached() {
        cached = true;
    }

    boolean isCached() {
        return cached;
    }

    /** Observation time of the weather data, or 0 when there is none. */
    long weatherObservedAt() {
        // Reads the raw field without the freshness or range checks that weather(now) applies.
        return weather == null ? 0 : weather.optLong("observedAt");
    }

    /** NaN means the optional current metric is absent or outside its local bound. */
    double weatherMetric(String name, long now) {
        // Every metric is withheld while the current reading itself is stale or invalid; the
        // air-quality index also needs its own observation time to be fresh.
        if (weather(now) == null) return Double.NaN;
        switch (name) {
            case "feelsLike": return optional(weather, name, -120, 100);
            case "humidity": return optional(weather, name, 0, 100);
            case "windKmh": return optional(weather, name, 0, 300);
            case "pressureHpa": return optional(weather, name, 800, 1_100);
            case "uvIndex": return optional(weather, name, 0, 30);
            case "europeanAqi": return LiveTime.fresh(now, weather.optLong("aqiObservedAt"), 7_200)
                    ? optional(weather, name, 0, 1_000) : Double.NaN;
            default: return Double.NaN;
        }
    }

    Nowcast nowcast(long now) {
        if (nowcast == null) return null;
        // The nowcast must be fetched within ten minutes and stay valid past now, but for no more
        // than ten minutes after fetching; with fetchedAt 1000, validUntil 1700 is rejected
        // because it exceeds 1600.
        long fetched = nowcast.optLong("fetchedAt"), validUntil = nowcast.optLong("validUntil");
        if (!LiveTime.fresh(now, fetched, 10 * 60) || validUntil <= now
                || validUntil > fetched + 10 * 60) return null;
        JSONArray rows = nowcast.optJSONArray("intervals");
        if (rows == null || rows.length() == 0 || rows.length() > 300) return null;
        List<Interval> intervals = new ArrayList<>();
        long previousEnd = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) return null;
            long start = row.optLong("start"), end = row.optLong("end");
            double rate = row.optDouble("rateMmPerHour");
            String type = row.optString("type", "");
            // Intervals must be ordered and non-overlapping (gaps allowed), at most an hour long,
            // end within five hours of fetching, and carry a known type and a rate from 0 to 1000;
            // one bad row discards the whole nowcast.
            if (start <= 0 || start < previousEnd || end <= start
                    || end - start > 3_600 || end > fetched + 5 * 3_600
                    || !(rate >= 0) || !(rate <= 1_000)
                    || !(type.equals("rain") || type.equals("snow") || type.equals("mixed")
                    || type.equals("no_precipitation"))) return null;
            intervals.add(new Interval(start, end, type, rate));
            previousEnd = end;
        }
        // The last interval must still end after now, or there is nothing ahead to show.
        if (previousEnd <= now) return null;
        JSONObject event = nowcast.optJSONObject("nextPrecipitation");
        Event sanitised = null;
        // An invalid or no-precipitation event is dropped while the nowcast is still returned; a
        // valid event must end after now and no later than the last interval.
        if (event != null) {
            String type = event.optString("type", "");
            long start = event.optLong("startAt"), end = event.optLong("endAt");
            double peak = event.optDouble("peakRateMmPerHour");
            if ((type.equals("rain") || type.equals("snow") || type.equals("mixed"))
                    && start > 0 && end > now && end > start && end <= previousEnd
                    && peak >= 0 && peak <= 1_000) {
                sanitised = new Event(type, start, end, peak, event.optBoolean("continuesBeyondForecast"));
            }
        }
        return new Nowcast(label(nowcast.optString("provider")),
                text(nowcast.optString("attribution"), 180), Collections.unmodifiableList(intervals),
                sanitised, validUntil);
    }

    /** Headlines stay valid for 24 hours after the news update. */
    List<String> headlines(long now) {
        // Headlines and articles share the same 24-hour window, so they appear and vanish
        // together.
        return LiveTime.fresh(now, newsTime, 24 * 60 * 60) ? headlines : Collections.<String>emptyList();
    }

    /** Time of the news update. */
    long newsUpdatedAt() {
        return newsTime;
    }

    List<NewsItem> articles(long now) {
        return LiveTime.fresh(now, newsTime, 24 * 60 * 60) ? articles : Collections.<NewsItem>emptyList();
    }

    /** Returns up to seven daily summaries; entries outside their bounds are ignored. */
    List<Day> forecast(long now) {
        List<Day> days = new ArrayList<>();
        // The forecast tolerates a 24-hour-old observation, longer than the 7,200 seconds allowed
        // for current conditions.
        if (weather == null || !LiveTime.fresh(now, weather.optLong("observedAt"), 24 * 60 * 60)) return days;
        JSONArray rows = weather.optJSONArray("daily");
        if (rows == null) return days;
        // Times are epoch seconds, hence the multiplication to milliseconds for Date.
        String today = LiveTime.format("yyyy-MM-dd", Locale.ROOT).format(new Date(now * 1_000));
        long previous = 0;
        // Only the first seven rows are examined, so invalid or past rows among them shrink the
        // result instead of pulling in later ones.
        for (int i = 0; i < Math.min(7, rows.length()); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            long time = row.optLong("time");
            double minimum = row.optDouble("minCelsius"), maximum = row.optDouble("maxCelsius");
            // Accepted times must strictly increase; a repeated or earlier time is skipped, as is
            // a NaN or out-of-range temperature or a minimum above the maximum.
            if (time <= previous || time > 253402300799L || !(minimum >= -100) || !(maximum <= 65)
                    || !(minimum <= maximum)) continue;
            // previous advances before the date filter, so past days still set the ordering
            // baseline for later rows.
            previous = time;
            String day = LiveTime.format("yyyy-MM-dd", Locale.ROOT).format(new Date(time * 1_000));
            // yyyy-MM-dd strings sort in date order, so string comparison is enough.
            if (day.compareTo(today) < 0) continue; // Do not advertise an obsolete cached day as a forecast.
            // Missing optional values come back as NaN; for sunrise and sunset the cast to long
            // turns NaN into 0.
            days.add(new Day(time, minimum, maximum, label(row.optString("conditions")),
                    optional(row, "rainPercent", 0, 100), optional(row, "windKmh", 0, 300),
                    (long) optional(row, "sunrise", 1, 253402300799d),
                    (long) optional(row, "sunset", 1, 253402300799d)));
        }
        return days;
    }

    /** Compact detail line for the current weather. */
    String weatherDetails(long now) {
        if (weather(now) == null) return "Current conditions unavailable";
        List<String> parts = new ArrayList<>();
        double feels = optional(weather, "feelsLike", -120, 100);
        double humidity = optional(weather, "humidity", 0, 100);
        double wind = optional(weather, "windKmh", 0, 300);
        if (!Double.isNaN(feels)) parts.add("Feels like " + Math.round(feels) + "°");
        if (!Double.isNaN(humidity)) parts.add("Humidity " + Math.round(humidity) + "%");
        if (!Double.isNaN(wind)) parts.add("Wind " + Math.round(wind) + " km/h");
        // Absent or out-of-range parts are omitted; if all three are missing the result is an
        // empty string.
        return TextUtils.join(" · ", parts);
    }

    private static double optional(JSONObject object, String key, double minimum, double maximum) {
        double value = object.optDouble(key);
        // NaN fails both comparisons, so a missing key and an out-of-range value both return NaN.
        return value >= minimum && value <= maximum ? value : Double.NaN;
    }

    /**
     * With next false, returns the airing show (start <= now < end) with the latest start; with
     * next true, the earliest show starting after now. For shows 10-20 and 20-30 at now 20, the
     * current one is 20-30 and there is no next one; unknown channel ids return null.
     */
    Programme programme(String channelId, long now, boolean next) {
        List<Programme> shows = schedule.get(channelId);
        if (shows == null) return null;
        Programme chosen = null;
        for (Programme show : shows) {
            boolean match = next ? show.start > now : show.start <= now && now < show.end;
            if (!match) continue;
            if (chosen == null || (next ? show.start < chosen.start : show.start > chosen.start)) chosen = show;
        }
        return chosen;
    }

    static final class Channel {
        final String id;
        final String name;
        Channel(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * celsius is the exact value passed through Math.round, so -2.5 becomes -2 and 2.5 becomes 3.
     */
    static final class Weather {
        final double celsiusExact;
        final long celsius;
        final String condition;
        Weather(double celsius, String condition) {
            this.celsiusExact = celsius;
            this.celsius = Math.round(celsius);
            this.condition = condition;
        }
    }

    static final class Programme {
        final String title;
        final String description;
        final long start;
        final long end;
        Programme(String title, long start, long end, String description) {
            this.description = description;
            this.title = title;
            this.start = start;
            this.end = end;
        }
    }

    static final class NewsItem {
        final String title;
        final String source;
        final String description;
        final String url;
        final long publishedAt;
        NewsItem(String title, String source, String description, String url, long publishedAt) {
            this.title = title;
            // An empty source falls back to the same placeholder parse uses for unmatched
            // headlines.
            this.source = source.isEmpty() ? "ERR" : source;
            this.description = description;
            this.url = url;
            this.publishedAt = publishedAt;
        }
    }

    /**
     * rain and wind are NaN when absent or out of range; sunrise and sunset are 0 in that case.
     */
    static final class Day {
        final long time;
        final double min;
        final double max;
        final String condition;
        final double rain;
        final double wind;
        final long sunrise;
        final long sunset;

        Day(long time, double min, double max, String condition, double rain, double wind,
                long sunrise, long sunset) {
            this.time = time;
            this.min = min;
            this.max = max;
            this.condition = condition;
            this.rain = rain;
            this.wind = wind;
            this.sunrise = sunrise;
            this.sunset = sunset;
        }
    }

    static final class Interval {
        final long start;
        final long end;
        final String type;
        final double rate;

        Interval(long start, long end, String type, double rate) {
            this.start = start;
            this.end = end;
            this.type = type;
            this.rate = rate;
        }
    }

    /**
     * continues holds the continuesBeyondForecast flag, false when it is missing.
     */
    static final class Event {
        final String type;
        final long start;
        final long end;
        final double peak;
        final boolean continues;

        Event(String type, long start, long end, double peak, boolean continues) {
            this.type = type;
            this.start = start;
            this.end = end;
            this.peak = peak;
            this.continues = continues;
        }
    }

    /**
     * intervals is the unmodifiable, time-ordered list built by nowcast(now); event is null when
     * absent or rejected.
     */
    static final class Nowcast {
        final String provider;
        final String attribution;
        final List<Interval> intervals;
        final Event event;
        final long validUntil;

        Nowcast(String provider, String attribution, List<Interval> intervals, Event event,
                long validUntil) {
            this.provider = provider;
            this.attribution = attribution;
            this.intervals = intervals;
            this.event = event;
            this.validUntil = validUntil;
        }
    }
}
