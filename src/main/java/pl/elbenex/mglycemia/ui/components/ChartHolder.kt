/*
 * Mutable per-chart state: the chart view, its last data key, window and a pending viewport
 * snapshot, all initially unset.
 */
package pl.elbenex.mglycemia.ui.components

import pl.elbenex.mglycemia.GlucoseChartView
import pl.elbenex.mglycemia.ui.ChartViewportSnapshot

internal class ChartHolder {
    var view: GlucoseChartView? = null
    var dataKey: ChartDataKey? = null
    var window: Long = -1L
    var pendingViewport: ChartViewportSnapshot? = null
}
