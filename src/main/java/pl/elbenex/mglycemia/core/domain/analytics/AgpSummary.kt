/*
 * Holds precomputed glucose statistics and per-band reading counts, and derives unrounded band
 * percentages from them, always relative to count. Empty has zero counts and null statistics, so
 * hasData is false and every percentage is 0.0. isStable reads only cvPercent, so it is false
 * whenever the coefficient of variation is absent.
 */
package pl.elbenex.mglycemia.core.domain.analytics

data class AgpSummary(
    val count: Int,
    val veryLowCount: Int,
    val lowCount: Int,
    val inRangeCount: Int,
    val highCount: Int,
    val veryHighCount: Int,
    val mean: Double?,
    val sd: Double?,
    val cvPercent: Double?,
    val gmiPercent: Double?,
    val median: Double?,
    val p25: Double?,
    val p75: Double?,
    val p10: Double?,
    val p90: Double?,
    /** Minimum / maximum reading; null when there is no data. */
    val min: Int?,
    val max: Int?,
    val level2Episodes: Int,
    val level1Episodes: Int,
    val nightLevel2Episodes: Int,
    val nightLevel1Episodes: Int,
) {
    val hasData: Boolean get() = count > 0

    /**
     * Returns part as a share of count, and 0.0 when count is zero to avoid dividing by zero. For
     * example, 15 of 200 readings gives 7.5.
     */
    fun percent(part: Int): Double = if (count > 0) part * 100.0 / count else 0.0

    // Percentages are not rounded here.
    val veryLowPercent get() = percent(veryLowCount)
    val lowPercent get() = percent(lowCount)
    val inRangePercent get() = percent(inRangeCount)
    val highPercent get() = percent(highCount)
    val veryHighPercent get() = percent(veryHighCount)
    /**
     * Adds the two low bands, and abovePercent adds the two high bands. Each sum covers the same
     * readings as the band percentages it is built from.
     */
    val belowPercent get() = veryLowPercent + lowPercent
    val abovePercent get() = highPercent + veryHighPercent

    /** CV <= 36% counts as "stable" glucose. */
    val isStable: Boolean get() = cvPercent != null && cvPercent <= AgpBands.CV_STABLE

    companion object {
        val Empty = AgpSummary(
            count = 0,
            veryLowCount = 0, lowCount = 0, inRangeCount = 0, highCount = 0, veryHighCount = 0,
            mean = null, sd = null, cvPercent = null, gmiPercent = null,
            median = null, p25 = null, p75 = null, p10 = null, p90 = null,
            min = null, max = null,
            level2Episodes = 0, level1Episodes = 0, nightLevel2Episodes = 0, nightLevel1Episodes = 0,
        )
    }
}
