/*
 * Holds the average and percentile statistics for one hour of the day, and every statistic is
 * nullable.
 */
package pl.elbenex.mglycemia.core.domain.analytics

/**
 * Statystyki jednej godziny dnia: średnia, mediana oraz pasma
 * IQR (p25–p75) i p10–p90.
 */
data class AgpHourBand(
    val hour: Int,
    val count: Int,
    val mean: Double?,
    val median: Double?,
    val p25: Double?,
    val p75: Double?,
    val p10: Double?,
    val p90: Double?,
) {
    /**
     * Only the count is checked here, not the nullable statistics.
     */
    val hasData: Boolean get() = count > 0
}
