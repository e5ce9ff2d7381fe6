/*
 * Saved chart state: the preset window length, the zoom factor and the pan offset.
 */
package pl.elbenex.mglycemia

data class ChartViewport(val windowMillis: Long, val zoom: Float, val panOffsetMs: Long)
