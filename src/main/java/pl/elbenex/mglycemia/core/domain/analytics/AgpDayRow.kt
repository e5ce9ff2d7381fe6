/*
 * Keeps one day's reading counts and mg/dL sum, and derives the mean and the in-range and severe
 * percentages from them.
 */
package pl.elbenex.mglycemia.core.domain.analytics

import java.time.LocalDate

/** Dzienny snapshot odczytów. */
data class AgpDayRow(
    val date: LocalDate,
    val count: Int,
    val inRangeCount: Int,
    val sumMgDl: Long,
    val veryLowCount: Int,
    val veryHighCount: Int,
) {
    /**
     * A day with no readings has no mean, so this returns null instead of dividing by zero.
     */
    val mean: Double? get() = if (count > 0) sumMgDl.toDouble() / count else null
    /**
     * An empty day gives 0.0 here, and 7 of 10 readings in range gives 70.0.
     */
    val tirPercent: Double get() = if (count > 0) 100.0 * inRangeCount / count else 0.0
    val veryLowPercent: Double get() = if (count > 0) 100.0 * veryLowCount / count else 0.0
    val veryHighPercent: Double get() = if (count > 0) 100.0 * veryHighCount / count else 0.0
}
