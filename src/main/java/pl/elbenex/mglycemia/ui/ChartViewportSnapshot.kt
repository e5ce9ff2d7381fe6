package pl.elbenex.mglycemia.ui

/**
 * Migawka stanu widoku wykresu — okna czasu, zoomu i offsetu panoramowania.
 */
data class ChartViewportSnapshot(
    val windowMillis: Long,
    val zoom: Float,
    val panOffsetMs: Long,
)
