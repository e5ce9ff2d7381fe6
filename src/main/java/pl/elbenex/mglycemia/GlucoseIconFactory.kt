/*
 * Renders glucose readings into Android bitmaps. One is a transparent square showing only the
 * number; the other is a larger dark rounded tile with the number and, when a trend is known, an
 * arrow below it. The public get and large methods each check a one-slot cache keyed by reading
 * and trend. On a miss they call a private drawing routine, which uses fitTextSize to shrink the
 * font until the number fits. Both methods are synchronized on the object, so each draw and its
 * cache update happen together.
 */
package pl.elbenex.mglycemia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import pl.elbenex.mglycemia.core.domain.model.CgmTrend

/**
 * Dynamic icon bitmaps showing the current glucose value + trend arrow.
 *
 * [get]   — small 96×96 text-only icon used as the status icon.
 * [large] — large 192×192 framed icon with a dark rounded-rect background.
 * Both bitmaps are cached per (mgDl, trend) pair so they are only redrawn
 * when the reading actually changes.
 */
object GlucoseIconFactory {

    // Status bar small icon (px).
    const val SIZE_PX = 96

    // Large icon (px).
    const val LARGE_SIZE_PX = 192

    /**
     * Each size has one cached bitmap and its key, and a new key overwrites the slot. The same
     * Bitmap instance is returned on every hit, so recycling or drawing on it changes what later
     * callers receive.
     */
    @Volatile
    private var cachedSmall: Bitmap? = null
    @Volatile
    private var cachedSmallKey: Key? = null

    @Volatile
    private var cachedLarge: Bitmap? = null
    @Volatile
    private var cachedLargeKey: Key? = null

    /** Small text-only bitmap for the status bar (cached). */
    @Synchronized
    fun get(mgDl: Int, trend: CgmTrend?): Bitmap {
        val key = Key(mgDl, trend)
        // The whole Key is compared, so the small icon is redrawn when only the trend changes,
        // even though drawStatusIcon ignores the trend.
        cachedSmall?.let { if (key == cachedSmallKey) return it }
        return drawStatusIcon(mgDl).also { cachedSmall = it; cachedSmallKey = key }
    }

    /** Large framed bitmap (cached). */
    @Synchronized
    fun large(mgDl: Int, trend: CgmTrend?): Bitmap {
        val key = Key(mgDl, trend)
        cachedLarge?.let { if (key == cachedLargeKey) return it }
        return drawLargeIcon(mgDl, trend).also { cachedLarge = it; cachedLargeKey = key }
    }

    /**
     * UNKNOWN and null give an empty string, and drawLargeIcon treats that empty result as the
     * signal to use the number-only layout.
     */
    fun trendArrow(trend: CgmTrend?): String = when (trend) {
        CgmTrend.DOUBLE_UP -> "⇈"
        CgmTrend.SINGLE_UP -> "↑"
        CgmTrend.FORTY_FIVE_UP -> "↗"
        CgmTrend.FLAT -> "→"
        CgmTrend.FORTY_FIVE_DOWN -> "↘"
        CgmTrend.SINGLE_DOWN -> "↓"
        CgmTrend.DOUBLE_DOWN -> "⇊"
        CgmTrend.UNKNOWN, null -> ""
    }

    /**
     * As a data class it gives value equality on both fields, which is what the cache comparisons
     * rely on.
     */
    private data class Key(val mgDl: Int, val trend: CgmTrend?)

    /** Draws a plain number on a transparent 96×96 bitmap (status bar small icon). */
    private fun drawStatusIcon(mgDl: Int): Bitmap {
        val bmp = Bitmap.createBitmap(SIZE_PX, SIZE_PX, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val text = mgDl.toString()
        val maxWidth = 86f
        /**
         * The size starts at 96 × 0.82 = 78.72 px and shrinks until the number is at most 86 px
         * wide.
         */
        paint.textSize = fitTextSize(paint, text, maxWidth, SIZE_PX * 0.82f)
        val metrics = paint.fontMetrics
        /**
         * ascent is negative and descent positive, so subtracting their mean centres the glyphs
         * vertically; for example, ascent -60 and descent 15 give a baseline of 48 + 22.5 = 70.5.
         */
        val baseline = SIZE_PX / 2f - (metrics.ascent + metrics.descent) / 2f
        canvas.drawText(text, SIZE_PX / 2f, baseline, paint)
        return bmp
    }

    /**
     * Draws the large icon on a rounded-rect dark background, with the glucose
     * number (and trend arrow when a trend is available) in white.
     */
    private fun drawLargeIcon(mgDl: Int, trend: CgmTrend?): Bitmap {
        val sz = LARGE_SIZE_PX
        val bmp = Bitmap.createBitmap(sz, sz, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // Background: nearly-black with 90 % opacity, rounded to 18 % radius
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E6101820")
        }
        // The corner radius is 192 × 0.18 = 34.56 px.
        val bgRadius = sz * 0.18f
        canvas.drawRoundRect(RectF(0f, 0f, sz.toFloat(), sz.toFloat()), bgRadius, bgRadius, bgPaint)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textAlign = Paint.Align.CENTER
        }
        val text = mgDl.toString()
        val arrow = trendArrow(trend)

        if (arrow.isEmpty()) {
            // Number only — vertically centred
            textPaint.textSize = fitTextSize(textPaint, text, 160f, sz * 0.50f)
            val m = textPaint.fontMetrics
            canvas.drawText(text, sz / 2f, sz / 2f - (m.ascent + m.descent) / 2f, textPaint)
        } else {
            // Number baseline at 56 % of the height, arrow baseline at 92 %
            textPaint.textSize = fitTextSize(textPaint, text, 160f, 80f)
            canvas.drawText(text, sz / 2f, sz * 0.56f, textPaint)

            // The arrow's size is fixed and is not fitted to the width.
            textPaint.textSize = 52f
            canvas.drawText(arrow, sz / 2f, sz * 0.92f, textPaint)
        }

        return bmp
    }

    /** Returns the largest text size (≤ startSizePx, ≥ about 20) where text fits within maxWidthPx. */
    private fun fitTextSize(paint: Paint, text: String, maxWidthPx: Float, startSizePx: Float): Float {
        // The size steps down 2 px at a time and is set on paint each time so that measureText
        // sees it. The loop stops once the text fits or the size reaches 20 or below, so the
        // result can end just under 20 (78.72 → … → 18.72) and may still be wider than maxWidthPx;
        // paint is left at the returned size.
        var size = startSizePx
        paint.textSize = size
        while (size > 20f && paint.measureText(text) > maxWidthPx) {
            size -= 2f
            paint.textSize = size
        }
        return size
    }
}
