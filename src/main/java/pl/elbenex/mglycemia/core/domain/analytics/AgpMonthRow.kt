/*
 * Stores per-month glucose counts and a reading sum, and derives the mean and the percentages from
 * them each time they are read.
 */
package pl.elbenex.mglycemia.core.domain.analytics

import java.time.YearMonth

/** Per-month glucose aggregates. */
data class AgpMonthRow(
    val month: YearMonth,
    val daysWithData: Int,
    val count: Int,
    val inRangeCount: Int,
    val sumMgDl: Long,
    val veryLowCount: Int,
    val veryHighCount: Int,
) {
    val mean: Double? get() = if (count > 0) sumMgDl.toDouble() / count else null
    /**
     * With zero readings the percentages return 0.0 rather than null, and mean returns null. For
     * example, 45 of 60 readings in range gives 75.0.
     */
    val tirPercent: Double get() = if (count > 0) inRangeCount * 100.0 / count else 0.0
    val veryLowPercent: Double get() = if (count > 0) veryLowCount * 100.0 / count else 0.0
    val veryHighPercent: Double get() = if (count > 0) veryHighCount * 100.0 / count else 0.0
}
