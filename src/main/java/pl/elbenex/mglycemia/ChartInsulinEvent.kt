/*
 * Immutable record of one insulin delivery, plotted and listed on the chart.
 */
package pl.elbenex.mglycemia

data class ChartInsulinEvent(
    val id: String,
    val timestampMs: Long,
    val units: Double,
    val kind: InsulinEventKind
)
