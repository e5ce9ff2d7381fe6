/*
 * Holds insulin summary rows with a daily total, an optional daily average, the largest bolus and
 * a day count.
 */
package pl.elbenex.mglycemia.core.domain.analytics

data class AgpInsulinSummary(
    val rows: List<AgpInsulinRow>,
    val totalDailyInsulin: Double,
    /** Null when no average is available. */
    val avgDailyInsulin: Double?,
    val maxBolusUnits: Double,
    val days: Int,
)
