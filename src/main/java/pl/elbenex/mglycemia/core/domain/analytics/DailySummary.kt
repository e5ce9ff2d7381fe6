/*
 * Reduces a list of (timeMs, mgdl) readings to one Summary holding the count, mean, extremes and
 * three percentage bands. Timestamps are ignored, and readings of zero or below are dropped before
 * anything is counted.
 */
package pl.elbenex.mglycemia.core.domain.analytics

/**
 * Podsumowanie dnia glikemii.
 *
 * Domyślne progi: 70/180 mg/dL.
 *
 * Czyste obliczenie z listy (timeMs, mgdl).
 */
object DailySummary {
    const val LOW = 70       // mg/dL — poniżej = hipo
    const val HIGH = 180     // mg/dL — powyżej = hiper

    data class Summary(
        val count: Int,
        val meanMgDl: Double,
        val minMgDl: Int,
        val maxMgDl: Int,
        val tirPercent: Double,        // LOW..HIGH
        val belowLowPercent: Double,   // <LOW
        val aboveHighPercent: Double   // >HIGH
    )

    /** [readings] — (timeMs, mgdl); liczy tylko valid (mgdl > 0). Null gdy pusto. */
    fun summarize(readings: List<Pair<Long, Int>>): Summary? {
        val g = readings.filter { it.second > 0 }.map { it.second }
        /**
         * Returning null here stops the division by n and the min/max calls from running on an
         * empty list.
         */
        if (g.isEmpty()) return null
        var below = 0
        var inRange = 0
        var above = 0
        for (v in g) {
            // The bounds count as in range, so 70 and 180 both add to TIR. For example, [65, 70,
            // 180, 200] gives 25% below, 50% in range and 25% above.
            when {
                v < LOW -> below++
                v > HIGH -> above++
                else -> inRange++
            }
        }
        val n = g.size
        return Summary(
            count = n,
            meanMgDl = g.average(),
            minMgDl = g.min(),
            maxMgDl = g.max(),
            tirPercent = inRange * 100.0 / n,
            belowLowPercent = below * 100.0 / n,
            aboveHighPercent = above * 100.0 / n
        )
    }
}
