/*
 * Draws a fixed set of 35 shooting-star streaks in a 1920x1080 reference space that is scaled to
 * the target size. The constructor uses a fixed random seed to place them, so each streak has a
 * start time, duration, origin, length, width, angle and gradient. draw finds each streak's
 * progress through its time window and skips inactive ones. It fades the active ones in and out,
 * scaled by GlobeWish.opacity, and draws three glow lines plus a bright head.
 */
package dev.dratevik.launcher;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.Random;

final class GlobeMeteors {
    private static final int[] COLORS = {
            0xFF8EE5FF,
            0xFFBED0FF,
            0xFFCAAAFF,
            0xFFFCF1DB,
    };

    private final Streak[] streaks = new Streak[35];
    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

    GlobeMeteors() {
        // A fixed seed gives the same streak layout on every run.
        Random random = new Random(112_222L);
        for (int index = 0; index < streaks.length; index++) {
            // Even indices form the left group, angled 58 to 91 degrees starting at x 95 to 710.
            // Odd indices form the right group, angled 88 to 122 degrees starting at x 1210 to
            // 1820.
            boolean left = (index & 1) == 0;
            float angle = left ? 58f + random.nextFloat() * 33f : 88f + random.nextFloat() * 34f;
            // The random values are drawn in a fixed order to keep the seeded layout stable.
            float start = index * 360 + 850 + random.nextInt(450);
            float x = (left ? 95 : 1_210) + random.nextFloat() * (left ? 615 : 610);
            float y = 18 + random.nextFloat() * 270;
            streaks[index] = new Streak(
                    start,
                    780 + random.nextInt(900),
                    x,
                    y,
                    62 + random.nextFloat() * 180,
                    0.75f + random.nextFloat() * 1.7f,
                    angle,
                    COLORS[random.nextInt(COLORS.length)]);
        }
    }

    void draw(Canvas canvas, long millis, float width, float height) {
        float wish = GlobeWish.opacity(millis);
        canvas.save();
        canvas.scale(width / 1920f, height / 1080f);
        for (Streak streak : streaks) {
            // With start 1000, duration 1000 and millis 1500, progress is 0.5. Anything at or
            // outside the window is skipped.
            float progress = (millis - streak.start) / streak.duration;
            if (progress <= 0f || progress >= 1f) continue;

            // Fades in over the first seventh of the lifetime and out over the last quarter; at
            // progress 0.5 the fade is min(1, 3.5, 2) = 1.
            float fade = Math.min(1f, Math.min(progress * 7f, (1f - progress) * 4f)) * wish;
            canvas.save();
            canvas.translate(streak.x, streak.y);
            canvas.rotate(streak.angle);
            // After rotation, the head moves 580 reference units along the streak direction over
            // its lifetime, and the tail trails behind along negative x.
            canvas.translate(580f * progress, 0f);

            // The same line is drawn three times, getting narrower and more opaque each time, so a
            // soft glow surrounds a bright core. The paint alpha scales the gradient shader's
            // output.
            ink.setShader(streak.tail);
            ink.setStrokeWidth(streak.width * 9f);
            ink.setAlpha(Math.round(18f * fade));
            canvas.drawLine(-streak.length, 0f, 0f, 0f, ink);

            ink.setStrokeWidth(streak.width * 3.8f);
            ink.setAlpha(Math.round(47f * fade));
            canvas.drawLine(-streak.length, 0f, 0f, 0f, ink);

            ink.setStrokeWidth(streak.width);
            ink.setAlpha(Math.round(225f * fade));
            canvas.drawLine(-streak.length, 0f, 0f, 0f, ink);

            // The shader is removed so the head circle uses the plain colour instead of the tail
            // gradient.
            ink.setShader(null);
            ink.setColor(0xFFF2F6FF);
            ink.setAlpha(Math.round(239f * fade));
            canvas.drawCircle(0f, 0f, streak.width * 0.95f, ink);
            canvas.restore();
        }
        canvas.restore();
    }

    private static final class Streak {
        final float start;
        final float duration;
        final float x;
        final float y;
        final float length;
        final float width;
        final float angle;
        final LinearGradient tail;

        Streak(float start, float duration, float x, float y, float length,
               float width, float angle, int color) {
            this.start = start;
            this.duration = duration;
            this.x = x;
            this.y = y;
            this.length = length;
            this.width = width;
            this.angle = angle;
            // Along the tail, from its far end to the head at x = 0, the gradient runs from fully
            // transparent, through the colour at alpha 0x51 at 55%, to the full colour.
            tail = new LinearGradient(-length, 0f, 0f, 0f,
                    new int[]{color & 0x00FFFFFF, 0x51000000 | (color & 0x00FFFFFF), color},
                    new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP);
        }
    }
}
