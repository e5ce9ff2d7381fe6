/*
 * Builds the numbers that place a glucose chart's gridlines: a vertical value range with round
 * tick marks, and time-axis tick timestamps. verticalScale chooses bounds and a step, and the
 * returned VerticalScale turns them into gridline values through ticks(). axisTicks asks
 * timeTickStep for a step and then aligns ticks to local wall-clock multiples of that step.
 * Everything is stateless and works in epoch milliseconds.
 */
package pl.elbenex.mglycemia

import java.util.TimeZone
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Pure-math helpers for [GlucoseChartView]. Kept free of Android APIs.
 */
object GlucoseChartGeometry {

    /**
     * Millisecond units used by the time-step candidates and by the 45-day cutoff in axisTicks.
     */
    const val MINUTE = 60_000L
    const val HOUR = 60L * MINUTE
    const val DAY = 24L * HOUR

    /** Vertical scale with auto-expand on outliers. */
    data class VerticalScale(val min: Int, val max: Int, val step: Int) {
        /** Difference between bounds. Always ≥ 1. */
        val span: Int get() = (max - min).coerceAtLeast(1)

        /** Round **gridline positions** (within bounds), for horiz line draw. */
        fun ticks(): IntArray {
            val out = mutableListOf<Int>()
            val s = step
            // Degenerate step: just the bounds.
            if (s <= 0) return intArrayOf(min, max)
            // First tick is the smallest multiple of step that is at least min, so with min 40 and
            // step 50 the ticks start at 50, not 40.
            var v = ceil(min / s.toDouble()).toInt() * s
            // ≤ 32 lines defensively.
            while (v <= max && out.size < 32) {
                out.add(v); v += s
            }
            return out.toIntArray()
        }
    }

    /**
     * Compute a vertical scale that covers [floor]…[ceiling] as well as
     * [dataMin]…[dataMax], with `hardMax` as an upper safety bound.
     *
     * - The lower bound is `min(floor, dataMin)`, never below 20.
     * - The upper bound is `max(ceiling, dataMax)`, capped at [hardMax],
     *   then rounded up to a multiple of the chosen step.
     * - If the range is narrower than 60, the lower bound is moved down
     *   (not below 20) to widen it.
     * - The step is the smallest candidate that splits the range into at
     *   most ~6 intervals.
     */
    fun verticalScale(
        dataMin: Int,
        dataMax: Int,
        mmol: Boolean = false,
        floor: Int = 40,
        ceiling: Int = 300,
        hardMax: Int = 500,
    ): VerticalScale {
        // Effective range.
        val effLow = min(floor, dataMin).coerceAtLeast(20)
        // The upper bound is capped at hardMax, so data above hardMax is not covered.
        val effHigh = max(ceiling, dataMax).coerceAtMost(hardMax)

        // Always show at least ~60 mg/dL of vertical room.
        val adjLow = if (effHigh - effLow < 60) (effHigh - 60).coerceAtLeast(20) else effLow
        val adjHigh = effHigh

        // Pick a humane step so the range splits into at most ~6 intervals.
        val rawSpan = (adjHigh - adjLow).toDouble()
        val targetStep = rawSpan / 6.0
        val stepCandidates = if (!mmol)
            intArrayOf(10, 20, 25, 50, 100)
        else
            intArrayOf(18, 36, 54, 72, 90)   // ≈ 1 / 2 / 3 / 4 / 5 mmol/L
        // With the defaults and data inside 40..300, rawSpan is 260 and targetStep is about 43.3,
        // so the step is 50. When no candidate is large enough, the largest one is used.
        val step = stepCandidates.firstOrNull { it >= targetStep } ?: stepCandidates.last()

        // Round the upper bound up to the grid; keep at least one step of range.
        val hiSnapped = (ceil(adjHigh.toDouble() / step).toInt()) * step
        // Guarantees max is at least one step above min, even when snapping leaves the top at or
        // below adjLow.
        val finalHi = max(hiSnapped, adjLow + step)
        return VerticalScale(min = adjLow, max = finalHi, step = step)
    }

    /**
     * Compute a stable set of X-axis tick timestamps for the visible
     * span. Labels sit at fixed `step`-aligned local wall-clock
     * boundaries, so panning does not reseat them.
     *
     * Returns at most 64 timestamps. For spans longer than 45 days it
     * falls back to `maxTicks + 1` evenly spaced timestamps.
     */
    fun axisTicks(startMs: Long, endMs: Long, durationMs: Long, maxTicks: Int): LongArray {
        if (endMs <= startMs) return longArrayOf(startMs)
        if (durationMs > 45 * DAY) {
            // Long spans: evenly divide the range.
            val n = maxTicks.coerceAtLeast(2)
            // Yields n + 1 values that include both startMs and endMs exactly.
            return LongArray(n + 1) { i -> startMs + (endMs - startMs) * i / n }
        }
        val step = timeTickStep(durationMs, maxTicks)
        // Only the zone offset at startMs is used, so every tick is shifted by that single offset.
        val offset = TimeZone.getDefault().getOffset(startMs).toLong()
        val localStart = startMs + offset
        // Rounds the local start up to a multiple of step. Example: a 6-hour step puts ticks at
        // local 00, 06, 12 and 18.
        val firstLocal = ((localStart + step - 1) / step) * step
        var t = firstLocal - offset
        val out = ArrayList<Long>()
        while (t <= endMs && out.size < 64) {
            out.add(t)
            t += step
        }
        // Only happens when the first aligned tick falls after endMs. The two endpoints are
        // returned instead.
        if (out.isEmpty()) return longArrayOf(startMs, endMs)
        return out.toLongArray()
    }

    /** Smallest candidate step that yields at most [maxTicks] ticks over [durationMs]. */
    fun timeTickStep(durationMs: Long, maxTicks: Int): Long {
        val target = durationMs / maxTicks.coerceAtLeast(1)
        val candidates = longArrayOf(
            5 * MINUTE, 10 * MINUTE, 15 * MINUTE, 30 * MINUTE,
            HOUR, 2 * HOUR, 3 * HOUR, 6 * HOUR, 12 * HOUR,
            DAY, 2 * DAY, 7 * DAY, 14 * DAY, 30 * DAY, 60 * DAY, 90 * DAY,
            180 * DAY, 365 * DAY,
        )
        // Example: 24 hours over 6 ticks gives a target of 4 hours, so the step is 6 hours.
        // Targets above 365 days fall back to 365 days.
        return candidates.firstOrNull { it >= target } ?: candidates.last()
    }

}
