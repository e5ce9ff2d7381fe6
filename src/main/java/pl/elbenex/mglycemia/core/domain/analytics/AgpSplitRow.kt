/*
 * Keeps raw totals for one split and derives its figures on read.
 */
package pl.elbenex.mglycemia.core.domain.analytics

/** One row of a summary table (Weekday/Weekend, Night/Daytime). */
data class AgpSplitRow(
    val label: String,
    val count: Int,
    val inRangeCount: Int,
    val sumMgDl: Long,
    val min: Int?,
    val max: Int?,
) {
    /**
     * Null for an empty row; 3 readings summing 450 give 150.0.
     */
    val mean: Double? get() = if (count > 0) sumMgDl.toDouble() / count else null
    /**
     * 0.0 when empty; 3 of 4 in range gives 75.0.
     */
    val tirPercent: Double get() = if (count > 0) inRangeCount * 100.0 / count else 0.0
}
