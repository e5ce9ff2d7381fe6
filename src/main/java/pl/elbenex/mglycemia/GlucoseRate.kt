/*
 * Derives a rate of change by picking one baseline reading earlier than the newest and dividing
 * the difference by the elapsed minutes, all in the stateless of function.
 */
package pl.elbenex.mglycemia

/**
 * Computes the short-term glucose *rate of change* (mg/dL per minute).
 *
 * [points] are `(timestampMs, mg/dL)` oldest→newest. The delta is taken against the most recent
 * earlier reading that is between 30 s and 20 min old (skipping unchanged values younger than
 * 4 min). The per-minute rate is null when there is not enough data or the time span is
 * implausible (gap in CGM coverage).
 */
object GlucoseRate {

    data class Rate(val mgDlPerMin: Double?, val deltaMgDl: Int?)

    fun of(points: List<Pair<Long, Int>>): Rate {
        if (points.size < 2) return Rate(null, null)
        val last = points.last()
        // Baseline = the closest reading 30 s..20 min old, ignoring readings with the same value
        // that are younger than 4 min. If none qualifies, fall back to the previous reading.
        val baseline = points.dropLast(1).lastOrNull {
            val dtMs = last.first - it.first
            // Example: with the newest at (300 000 ms, 120), a reading at (240 000, 120) is
            // skipped, but one at (180 000, 110) gives 2 min and 5.0 per minute.
            dtMs in 30_000L..1_200_000L && !(it.second == last.second && dtMs < 240_000L)
        } ?: points[points.size - 2]
        val mins = (last.first - baseline.first) / 60000.0
        val oldMgDl = baseline.second
        val newMgDl = last.second
        /**
         * If the fallback baseline is over 20 min old or not earlier, the rate is null but the
         * delta is still returned.
         */
        val perMin = if (mins > 0 && mins <= 20) (newMgDl - oldMgDl) / mins else null
        return Rate(perMin, newMgDl - oldMgDl)
    }
}
