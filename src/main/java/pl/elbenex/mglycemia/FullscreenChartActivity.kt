/*
 * Shows the glucose chart on the whole screen. It opens on the viewport passed in the
 * "chart_viewport" extra, follows the controller's state through ChartUi.render, and wires the
 * window, pan, zoom, events and close buttons. Every way out goes through finish, which returns
 * RESULT_OK with the viewport the user ends on, written by ChartUi.writeViewport.
 */
package pl.elbenex.mglycemia

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch

class FullscreenChartActivity : AppCompatActivity() {

    private lateinit var chart: GlucoseChartView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_chart)
        chart = findViewById(R.id.chart)
        val controller = (application as PumpApp).controller
        // The controller follows the opening window first, so render keeps it instead of
        // switching the chart back to the previous one.
        val start = ChartUi.readViewport(savedInstanceState ?: intent.getBundleExtra(ChartUi.VIEWPORT))
        if (start != null && start.windowMillis != controller.state.value.windowMillis) controller.setWindow(start.windowMillis)
        ChartUi.render(chart, controller.state.value)
        start?.let { chart.restoreViewport(it) }

        chart.onViewportChanged = { _, _ -> ChartUi.updateEventControls(this, chart) }
        chart.onVisibleRangeSettled = { _, _, atLiveEdge ->
            ChartUi.updateEventControls(this, chart)
            if (atLiveEdge) controller.releaseChartPinningIfAtNow()
        }
        chart.onOlderDataNeeded = { controller.loadOlderChartData(it) }
        chart.onNewerDataNeeded = { controller.loadNewerChartData(it) }
        ChartUi.attachEventControls(this, chart)
        ChartUi.windows.forEach { (window, id) ->
            findViewById<View>(id).setOnClickListener {
                controller.setWindow(window)
                chart.setWindow(window)
            }
        }
        findViewById<View>(R.id.btnZoomIn).setOnClickListener { chart.zoomIn() }
        findViewById<View>(R.id.btnZoomOut).setOnClickListener { chart.zoomOut() }
        findViewById<View>(R.id.btnZoomReset).setOnClickListener { chart.resetView() }
        findViewById<View>(R.id.btnCloseChart).setOnClickListener { finish() }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                controller.state.collect { state ->
                    ChartUi.render(chart, state)
                    ChartUi.updateEventControls(this@FullscreenChartActivity, chart)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        ChartUi.writeViewport(outState, chart.viewport())
    }

    override fun finish() {
        val bundle = Bundle()
        ChartUi.writeViewport(bundle, chart.viewport())
        setResult(RESULT_OK, Intent().putExtra(ChartUi.VIEWPORT, bundle))
        super.finish()
    }
}
