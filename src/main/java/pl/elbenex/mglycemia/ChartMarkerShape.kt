/*
 * Enumerates the marker shapes used for drawing points on the chart.
 */
package pl.elbenex.mglycemia

internal enum class ChartMarkerShape { TRIANGLE, DIAMOND, CIRCLE }
