package dev.dratevik.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dev.dratevik.standin.FeedServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed rules that the weather and the rest of the launcher rest on. */
@RunWith(RobolectricTestRunner.class)
public class FeedSnapshotTest {
    private final long now = System.currentTimeMillis() / 1_000L;

    /** The stand-in's sample feed with its times made current. */
    private JSONObject sample() throws Exception {
        String raw = new String(Files.readAllBytes(Paths.get("stubs/feed/feed.json")),
                StandardCharsets.UTF_8);
        return new JSONObject(FeedServer.shift(raw, now - FeedServer.SAMPLE_NOW));
    }

    private static void rejected(JSONObject feed) {
        try {
            FeedSnapshot.parse(feed.toString());
            fail("parsed " + feed);
        } catch (JSONException expected) {
        }
    }

    private static JSONObject programme(String title, long start, long end) throws JSONException {
        return new JSONObject().put("title", title).put("start", start).put("end", end);
    }

    @Test
    public void parseRejectsVersionLimitsRepeatedChannelsAndBadProgrammes() throws Exception {
        FeedSnapshot.parse(sample().toString());
        rejected(sample().put("version", 2));
        rejected(sample().put("version", JSONObject.NULL));
        JSONObject feed = sample();
        feed.getJSONObject("news").remove("updatedAt");
        rejected(feed);

        feed = sample();
        JSONArray headlines = feed.getJSONObject("news").getJSONArray("headlines");
        while (headlines.length() <= 12) headlines.put("More news");
        rejected(feed);
        feed = sample();
        JSONArray channels = feed.getJSONObject("guide").getJSONArray("channels");
        for (int index = channels.length(); index <= 58; index++) {
            channels.put(new JSONObject().put("id", "extra-" + index).put("programmes", new JSONArray()));
        }
        rejected(feed);

        feed = sample();
        channels = feed.getJSONObject("guide").getJSONArray("channels");
        channels.put(new JSONObject(channels.getJSONObject(0).toString()));
        rejected(feed);

        JSONObject[] bad = {
                programme("Reversed", now + 60, now),
                programme("Unstarted", 0, now),
                programme("\u0007 \u200b", now, now + 60),
                programme("Too late", now, 253402300800L),
        };
        for (JSONObject show : bad) {
            feed = sample();
            feed.getJSONObject("guide").getJSONArray("channels").getJSONObject(1)
                    .getJSONArray("programmes").put(show);
            rejected(feed);
        }
        feed = sample();
        feed.getJSONObject("guide").getJSONArray("channels").getJSONObject(0)
                .getJSONArray("programmes").put(programme("Third", now, now + 60));
        rejected(feed);
    }

    @Test
    public void headlinesAndArticlesLastADayAndKeepOnlyPlainHttpsLinks() throws Exception {
        JSONObject feed = sample();
        JSONObject news = feed.getJSONObject("news");
        news.getJSONArray("headlines").put("  \u0000\u200e ").put("Unmatched\nheadline");
        String[] links = {"http://localhost/a", "https://user@localhost/a", "https://localhost/a b",
                "https:///a", "javascript:alert(1)"};
        for (String link : links) {
            String title = "Link " + link;
            news.getJSONArray("headlines").put(title);
            news.getJSONArray("items").put(new JSONObject().put("title", title).put("url", link)
                    .put("source", "").put("publishedAt", -5));
        }
        FeedSnapshot snapshot = FeedSnapshot.parse(feed.toString());

        List<String> headlines = snapshot.headlines(now);
        assertEquals(3 + links.length, headlines.size());
        assertEquals("Unmatched headline", headlines.get(2));
        List<FeedSnapshot.NewsItem> articles = snapshot.articles(now);
        assertEquals("Sample news", articles.get(0).source);
        assertEquals("https://localhost/news/tram", articles.get(0).url);
        assertEquals("ERR", articles.get(2).source);
        assertEquals(0L, articles.get(2).publishedAt);
        for (int index = 0; index < links.length; index++) {
            FeedSnapshot.NewsItem article = articles.get(3 + index);
            assertEquals(links[index], "", article.url);
            assertEquals("ERR", article.source);
            assertEquals(0L, article.publishedAt);
        }
        long updated = snapshot.newsUpdatedAt();
        assertEquals(headlines, snapshot.headlines(updated + 86_400L));
        assertTrue(snapshot.headlines(updated + 86_401L).isEmpty());
        assertTrue(snapshot.articles(updated + 86_401L).isEmpty());
        assertEquals("", ExternalLinks.article("https://localhost/" + "a".repeat(2048)));
    }

    @Test
    public void currentWeatherAndItsMetricsNeedFreshInRangeValues() throws Exception {
        FeedSnapshot snapshot = FeedSnapshot.parse(sample().toString());
        FeedSnapshot.Weather weather = snapshot.weather(now);
        assertEquals(-3L, weather.celsius);
        assertEquals("Partly cloudy", weather.condition);
        assertEquals("Feels like -8° · Humidity 86% · Wind 18 km/h", snapshot.weatherDetails(now));
        assertEquals(1012d, snapshot.weatherMetric("pressureHpa", now), 0d);
        assertEquals(21d, snapshot.weatherMetric("europeanAqi", now), 0d);
        assertTrue(Double.isNaN(snapshot.weatherMetric("dewPoint", now)));

        long observed = snapshot.weatherObservedAt();
        assertNull(snapshot.weather(observed + 7_201L));
        assertEquals("Current conditions unavailable", snapshot.weatherDetails(observed + 7_201L));
        assertTrue(Double.isNaN(snapshot.weatherMetric("humidity", observed + 7_201L)));

        JSONObject feed = sample();
        JSONObject raw = feed.getJSONObject("weather");
        raw.put("humidity", 101).put("windKmh", -1).remove("feelsLike");
        raw.put("aqiObservedAt", now - 7_201L);
        snapshot = FeedSnapshot.parse(feed.toString());
        assertEquals("", snapshot.weatherDetails(now));
        assertTrue(Double.isNaN(snapshot.weatherMetric("humidity", now)));
        assertTrue(Double.isNaN(snapshot.weatherMetric("europeanAqi", now)));

        Object[][] invalid = {{"celsius", 65.5}, {"celsius", "warm"}, {"conditions", "\u0001"}};
        for (Object[] change : invalid) {
            feed = sample();
            feed.getJSONObject("weather").put((String) change[0], change[1]);
            assertNull(FeedSnapshot.parse(feed.toString()).weather(now));
        }
        assertNull(FeedSnapshot.EMPTY.weather(now));
    }

    @Test
    public void forecastKeepsOrderedValidDaysFromToday() throws Exception {
        JSONObject feed = sample();
        JSONArray daily = feed.getJSONObject("weather").getJSONArray("daily");
        long first = daily.getJSONObject(0).getLong("time");
        // A past day, a repeated time, a reversed range and an optional value out of range.
        JSONArray rows = new JSONArray()
                .put(new JSONObject().put("time", first - 86_400L).put("minCelsius", 1).put("maxCelsius", 2))
                .put(daily.get(0))
                .put(new JSONObject(daily.getJSONObject(1).toString()).put("time", first))
                .put(new JSONObject(daily.getJSONObject(1).toString()).put("minCelsius", 5))
                .put(new JSONObject(daily.getJSONObject(1).toString()).put("windKmh", 301))
                .put(daily.get(2))
                .put(new JSONObject().put("time", first + 4 * 86_400L).put("minCelsius", 0).put("maxCelsius", 0))
                .put(new JSONObject().put("time", first + 5 * 86_400L).put("minCelsius", 0).put("maxCelsius", 0));
        feed.getJSONObject("weather").put("daily", rows);
        FeedSnapshot snapshot = FeedSnapshot.parse(feed.toString());

        List<FeedSnapshot.Day> days = snapshot.forecast(now);
        assertEquals(4, days.size());
        assertEquals(first, days.get(0).time);
        assertEquals("Snow", days.get(1).condition);
        assertTrue(Double.isNaN(days.get(1).wind));
        assertEquals(70d, days.get(1).rain, 0d);
        assertEquals(first + 4 * 86_400L, days.get(3).time);
        assertEquals(0L, days.get(3).sunrise);
        assertTrue(snapshot.forecast(snapshot.weatherObservedAt() + 86_401L).isEmpty());
    }

    @Test
    public void nowcastNeedsAFreshOrderedForecastAndDropsOnlyABadEvent() throws Exception {
        FeedSnapshot.Nowcast nowcast = FeedSnapshot.parse(sample().toString()).nowcast(now);
        assertEquals(2, nowcast.intervals.size());
        assertEquals("snow", nowcast.event.type);
        assertTrue(nowcast.event.continues);
        assertEquals("Sample nowcast", nowcast.provider);

        JSONObject feed = sample();
        feed.getJSONObject("nowcast").getJSONObject("nextPrecipitation").put("type", "no_precipitation");
        nowcast = FeedSnapshot.parse(feed.toString()).nowcast(now);
        assertNull(nowcast.event);
        assertEquals(2, nowcast.intervals.size());

        String[][] invalid = {
                {"fetchedAt", String.valueOf(now - 601L)},
                {"validUntil", String.valueOf(now - 1L)},
                {"interval0.end", String.valueOf(now + 1_700L)},
                {"interval1.type", "hail"},
                {"interval1.rateMmPerHour", "-1"},
                {"interval1.end", String.valueOf(now + 6 * 3_600L)},
        };
        for (String[] change : invalid) {
            feed = sample();
            JSONObject target = feed.getJSONObject("nowcast");
            String key = change[0];
            if (key.startsWith("interval")) {
                target = target.getJSONArray("intervals").getJSONObject(key.charAt(8) - '0');
                key = key.substring(10);
            }
            target.put(key, change[1]);
            assertNull(change[0], FeedSnapshot.parse(feed.toString()).nowcast(now));
        }
        assertNull(FeedSnapshot.parse(sample().toString()).nowcast(now + 3_400L + 1_800L));
        assertNull(FeedSnapshot.EMPTY.nowcast(now));
    }

    @Test
    public void programmeNowAndNextAndTheRoster() throws Exception {
        FeedSnapshot snapshot = FeedSnapshot.parse(sample().toString());
        assertEquals("Evening news", snapshot.programme("elisa-01", now, false).title);
        assertEquals("The day's news.", snapshot.programme("elisa-01", now, false).description);
        assertEquals("Nature film", snapshot.programme("elisa-01", now, true).title);
        assertNull(snapshot.programme("elisa-02", now, true));
        assertNull(snapshot.programme("elisa-09", now, false));
        assertNull(snapshot.programme("elisa-01", now + 7_200L, false));

        JSONArray rows = new JSONArray();
        for (int index = 0; index < 58; index++) {
            rows.put(new JSONObject().put("id", "elisa-" + index).put("name", "Channel " + index));
        }
        assertEquals("Channel 57", FeedSnapshot.roster(rows.toString()).get(57).name);
        rows.getJSONObject(57).put("id", "elisa-0");
        try {
            FeedSnapshot.roster(rows.toString());
            fail("repeated channel");
        } catch (JSONException expected) {
        }
        rows.remove(57);
        try {
            FeedSnapshot.roster(rows.toString());
            fail("57 channels");
        } catch (JSONException expected) {
        }
        assertFalse(FeedSnapshot.FALLBACK_ROSTER.isEmpty());
    }
}
