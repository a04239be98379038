/*
 * Picks a drawable for a condition text by searching the lower-cased text for the first group of
 * words that has a match, and then draws that drawable as a tinted square. setCondition must run
 * before drawAt gives anything; a null text, or one with no match, leaves no symbol.
 */
package dev.dratevik.launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import dev.dratevik.smartglobe.R;

import java.util.Locale;

/** The weather symbol beside the temperature, chosen from the condition's words. */
final class WeatherGlyph {
    /**
     * Checked in order, so "thunderstorm with rain" is thunder and "partly cloudy" is not cloudy.
     */
    private static final String[][] WORDS = {
            {"thunder", "storm", "lightning"},
            {"snow", "sleet", "blizzard", "flurr"},
            {"rain", "drizzle", "shower"},
            {"fog", "mist", "haze"},
            {"partly", "partial", "few clouds", "scattered", "broken"},
            {"cloud", "overcast"},
            {"clear", "sun", "fair"},
    };
    /**
     * Matches WORDS index for index; a kind's index picks its drawable.
     */
    private static final int[] SYMBOLS = {
            R.drawable.weather_thunder,
            R.drawable.weather_snow,
            R.drawable.weather_rain,
            R.drawable.weather_fog,
            R.drawable.weather_partly_cloudy,
            R.drawable.weather_cloudy,
            R.drawable.weather_clear,
    };

    private final Context context;
    private Drawable symbol;

    WeatherGlyph(Context context) {
        this.context = context;
    }

    void setCondition(String text) {
        symbol = null;
        String words = text == null ? "" : text.toLowerCase(Locale.ROOT);
        // Substring tests on the lower-cased text: "Light snow showers" matches the snow group
        // before the rain group is reached.
        for (int kind = 0; kind < WORDS.length && symbol == null; kind++) {
            for (String word : WORDS[kind]) {
                if (words.contains(word)) {
                    // mutate gives this glyph its own drawable state, so the tint set in drawAt
                    // does not carry over to other uses of the same resource.
                    symbol = context.getDrawable(SYMBOLS[kind]).mutate();
                    break;
                }
            }
        }
    }

    boolean hasSymbol() {
        return symbol != null;
    }

    /** Draws the symbol size pixels across, centred on the point, in the given colour. */
    void drawAt(Canvas canvas, float centreX, float centreY, float size, int colour) {
        if (symbol == null) return;
        // The bounds are 2 × half wide: a size of 24 gives 24 pixels, while 25 rounds half up to
        // 13 and gives 26.
        int half = Math.round(size / 2f);
        int x = Math.round(centreX);
        int y = Math.round(centreY);
        symbol.setBounds(x - half, y - half, x + half, y + half);
        symbol.setTint(colour);
        symbol.draw(canvas);
    }
}
