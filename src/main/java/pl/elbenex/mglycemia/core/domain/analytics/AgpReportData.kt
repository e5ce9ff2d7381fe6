/*
 * Bundles every value the AGP report renderer reads into one immutable object: the selected and
 * previous windows as epoch milliseconds, their summaries, the hourly, daily and optional monthly
 * breakdowns, optional split rows and insulin data, and day coverage counts. The only derived
 * value is readingsPerDay, which divides the current summary's count by daysWithData.
 */
package pl.elbenex.mglycemia.core.domain.analytics

import java.time.ZoneId

import pl.elbenex.mglycemia.AnnotationRow
import pl.elbenex.mglycemia.ChartInsulinEvent
import pl.elbenex.mglycemia.GlucoseUnit

/** Everything needed to render the AGP report. */
data class AgpReportData(
    val generatedAtMs: Long,
    val fromMs: Long,
    val toMs: Long,
    /** The window preceding [fromMs]..[toMs], used for comparison. */
    val previousFromMs: Long,
    val previousToMs: Long,
    val windowMillis: Long,
    /** Human label for the selected window. */
    val windowLabel: String,
    val pumpModel: String?,
    val unit: GlucoseUnit,
    val zone: ZoneId,
    /** Selected window. */
    val current: AgpSummary,
    /** Previous equivalent window, or null. */
    val previous: AgpSummary?,
    val hourly: List<AgpHourBand>,
    val daily: List<AgpDayRow>,
    /** Per-month rows, or null. */
    val monthly: List<AgpMonthRow>?,
    val weekday: AgpSplitRow?,
    val weekend: AgpSplitRow?,
    val night: AgpSplitRow?,
    val daytime: AgpSplitRow?,
    val insulin: AgpInsulinSummary?,
    val insulinEvents: List<ChartInsulinEvent> = emptyList(),
    val annotations: List<AnnotationRow> = emptyList(),
    val daysInPeriod: Int,
    val daysWithData: Int,
    val daysWithFullData: Int,
) {
    /**
     * Null when no day had data, so a zero divisor never yields NaN or infinity; 2880 readings
     * over 10 days gives 288.0.
     */
    val readingsPerDay: Double?
        get() = if (daysWithData > 0) current.count.toDouble() / daysWithData else null
}
