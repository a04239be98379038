/*
 * Builds a glowing outlined clock image from a time string whose characters 0, 1, 3 and 4 are
 * ASCII digits. The constructor turns the digits 0 to 9 of a typeface into outline paths once and
 * measures the widest digit and the shared cap height. render scales those measurements against a
 * 1920 by 1080 reference. It lays out four digits and a round colon dot as one path and strokes
 * that path in several tinted, blurred passes into a bitmap. It returns a Frame with the bitmap,
 * the surface rectangle it covers, the time, and four x positions between the characters.
 */
package dev.dratevik.launcher;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

final class GlobeClock {
    /**
     * Outlines indexed by digit value, in unscaled units at text size 490, with the text origin at
     * (0, 0) on the baseline.
     */
    private final Path[] glyphs = new Path[10];
    private final RectF[] bounds = new RectF[10];
    /**
     * Width of the widest digit's bounds, so every digit gets a slot of the same width.
     */
    private final float slotWidth;
    /**
     * Distance from the highest digit top to the lowest digit bottom, across all ten digits.
     */
    private final float capHeight;
    /**
     * Lowest point reached by any digit, measured from the baseline; it is never below 0 because
     * lowest starts at 0.
     */
    private final float bottom;

    GlobeClock(Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(490f);
        float width = 0f;
        float top = Float.POSITIVE_INFINITY;
        float lowest = 0f;
        for (int index = 0; index < glyphs.length; index++) {
            glyphs[index] = new Path();
            bounds[index] = new RectF();
            paint.getTextPath(String.valueOf(index), 0, 1, 0f, 0f, glyphs[index]);
            glyphs[index].computeBounds(bounds[index], true);
            width = Math.max(width, bounds[index].width());
            top = Math.min(top, bounds[index].top);
            lowest = Math.max(lowest, bounds[index].bottom);
        }
        slotWidth = width;
        capHeight = lowest - top;
        bottom = lowest;
    }

    Frame render(String time, int surfaceWidth, int surfaceHeight, GlobeClockPalette.Ink ink) {
        // Uniform factor against the 1920x1080 reference that keeps the aspect ratio; for example,
        // 3840x2160 gives 2 and 1280x1080 gives about 0.667.
        float scale = Math.min(surfaceWidth / 1920f, surfaceHeight / 1080f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        float colonGap = 117f * scale;
        float hourDigitGap = 29f * scale;
        float minuteDigitGap = 36f * scale;
        float joints = colonGap + hourDigitGap + minuteDigitGap;
        float unstretched = slotWidth * 4f;
        float targetHeight = 472f * scale;
        // Takes the smaller of two factors: the one that makes the cap height 472 reference
        // pixels, and the one that fits the four slots into 74% of the surface width after the
        // gaps are taken out.
        float scaleFit = Math.min(targetHeight / capHeight,
                (surfaceWidth * 0.74f - joints) / unstretched);
        // This local shadows the unscaled field from here on, so this.slotWidth is still the raw
        // measurement.
        float slotWidth = this.slotWidth * scaleFit;
        float digitsWidth = unstretched * scaleFit;
        float width = digitsWidth + joints;
        float baseline = surfaceHeight * 0.5685185f;
        float left = (surfaceWidth - width) * 0.5f;
        float[] cuts = new float[4];
        Path clock = new Path();
        Matrix matrix = new Matrix();
        float cursor = left;
        float colon = 0f;
        for (int index = 0; index < 4; index++) {
            // Digits sit at positions 0, 1, 3 and 4; position 2 holds the colon.
            int glyph = time.charAt(index < 2 ? index : index + 1) - '0';
            matrix.setScale(scaleFit, scaleFit);
            // Centres the glyph's own bounds within its slot and raises the glyph by the scaled
            // bottom, so the lowest digit extent rests on the baseline.
            matrix.postTranslate(cursor + slotWidth * 0.5f - bounds[glyph].centerX() * scaleFit,
                    baseline - bottom * scaleFit);
            clock.addPath(glyphs[glyph], matrix);
            cursor += slotWidth;
            // The cuts are x positions in surface coordinates. cuts[0] is the middle of the hour
            // gap, cuts[1] and cuts[2] sit a quarter of the way in from each side of the colon
            // gap, and cuts[3] is the middle of the minute gap.
            if (index == 0) cuts[0] = cursor + hourDigitGap * 0.5f;
            if (index == 1) {
                colon = cursor + colonGap * 0.5f;
                cuts[1] = cursor + colonGap * 0.25f;
                cuts[2] = cursor + colonGap * 0.75f;
            }
            if (index == 2) cuts[3] = cursor + minuteDigitGap * 0.5f;
            // The gaps run in this order: hourDigitGap after the first digit, colonGap after the
            // second, and minuteDigitGap after the third.
            if (index < 3) cursor += index == 0 ? hourDigitGap : index == 1 ? colonGap : minuteDigitGap;
        }
        // The colon is a single dot, centred in its gap at 51% of the scaled cap height above the
        // baseline.
        clock.addCircle(colon, baseline - capHeight * scaleFit * 0.51f, 14.5f * scale, Path.Direction.CW);

        // The margin leaves room for the widest stroke and blur, so glow is not clipped at the
        // bitmap edge.
        int pad = (int) Math.ceil(28f * scale);
        RectF clipBounds = new RectF(
                (float) Math.floor(left) - pad,
                (float) Math.floor(baseline - capHeight * scaleFit) - pad,
                (float) Math.ceil(left + width) + pad,
                (float) Math.ceil(baseline) + pad);
        // Caps the bitmap resolution at the reference size. At 3840x2160, fit is 0.5, so the
        // bitmap is half the size of clipBounds and is stretched back over destination; smaller
        // surfaces keep fit at 1.
        float fit = Math.min(1f, Math.min(
                1920f / surfaceWidth,
                1080f / surfaceHeight));
        Bitmap bitmap = Bitmap.createBitmap(
                Math.max(1, Math.round(clipBounds.width() * fit)),
                Math.max(1, Math.round(clipBounds.height() * fit)),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The scale maps surface units onto the bitmap. The translate comes after it in surface
        // units, so clipBounds' top-left corner lands at pixel (0, 0).
        canvas.scale(bitmap.getWidth() / clipBounds.width(),
                bitmap.getHeight() / clipBounds.height());
        canvas.translate(-clipBounds.left, -clipBounds.top);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The draw order matters: the wide halo and the edge glow go underneath, then two fringes
        // offset in opposite directions, and the unblurred outline goes last on top.
        trace(canvas, clock, paint, ink.halo, 128, 4.8f * scale, 8f * scale);
        trace(canvas, clock, paint, ink.edgeGlow, 139, 3.2f * scale, 3.2f * scale);

        canvas.save();
        canvas.translate(-2.2f * scale, 0.24f * scale);
        // The slight horizontal stretch pivots on the surface centre line, so the fringe spreads
        // outward on both sides of the clock.
        canvas.scale(1.0017f, 1f, surfaceWidth * 0.5f, 0f);
        trace(canvas, clock, paint, ink.leftFringe, 105, 2.5f * scale, 1.55f * scale);
        canvas.restore();
        canvas.save();
        canvas.translate(2.2f * scale, -0.24f * scale);
        canvas.scale(1.0011f, 1f, surfaceWidth * 0.5f, 0f);
        trace(canvas, clock, paint, ink.rightFringe, 100, 2.5f * scale, 1.55f * scale);
        canvas.restore();
        trace(canvas, clock, paint, ink.outline, 205, 2.15f * scale, 0f);
        // destination is clipBounds in surface coordinates, so whoever draws the frame maps the
        // reduced bitmap onto that rectangle.
        return new Frame(bitmap, clipBounds, time, cuts);
    }

    /**
     * The one Paint is reused for every pass, so each call must set colour, alpha, width and mask
     * filter itself. setAlpha comes after setColor and replaces the ink's alpha. A blur of 0
     * clears the filter so an earlier blur does not carry over.
     */
    private static void trace(Canvas canvas, Path clock, Paint paint,
                              int ink, int alpha, float width, float blur) {
        paint.setColor(ink);
        paint.setAlpha(alpha);
        paint.setStrokeWidth(width);
        paint.setMaskFilter(blur > 0f ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) : null);
        canvas.drawPath(clock, paint);
    }

    /**
     * Immutable result of one render call; cuts keeps the array that render filled.
     */
    static final class Frame {
        final Bitmap bitmap;
        final RectF destination;
        final String time;
        final float[] cuts;

        Frame(Bitmap bitmap, RectF destination, String time, float[] cuts) {
            this.bitmap = bitmap;
            this.destination = destination;
            this.time = time;
            this.cuts = cuts;
        }
    }
}
