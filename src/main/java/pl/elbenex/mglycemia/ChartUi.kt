/*
 * Connects the activity to GlucoseChartView. It saves and restores the viewport through a Bundle,
 * pushes a PumpUiState into the chart, and wires the insulin-event and pan buttons. Chart taps and
 * the events button both lead into showEvents. showEvents opens a list dialog and, on a row tap, a
 * second dialog with that row's detail.
 */
package pl.elbenex.mglycemia

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date

internal object ChartUi {
    const val VIEWPORT = "chart_viewport"
    /**
     * Preset window lengths in milliseconds, mapped to their toggle buttons and kept in insertion
     * order from one hour to one year. readViewport accepts only these keys as a saved window.
     */
    val windows = linkedMapOf(3_600_000L to R.id.btn1h, 10_800_000L to R.id.btn3h, 21_600_000L to R.id.btn6h, 43_200_000L to R.id.btn12h, 86_400_000L to R.id.btn24h, 604_800_000L to R.id.btn7d, 2_592_000_000L to R.id.btn30d, 31_536_000_000L to R.id.btn1y)
    fun writeViewport(bundle: Bundle, viewport: ChartViewport) {
        bundle.putLong("chart_window", viewport.windowMillis)
        bundle.putFloat("chart_zoom", viewport.zoom)
        bundle.putLong("chart_pan", viewport.panOffsetMs)
    }
    /**
     * Returns null when there is no bundle, no saved window, or a window that is not a preset key;
     * for example, a stored 7_200_000 is rejected. A missing zoom falls back to 1 and a missing
     * pan to 0.
     */
    fun readViewport(bundle: Bundle?): ChartViewport? {
        if (bundle == null || !bundle.containsKey("chart_window")) return null
        val window = bundle.getLong("chart_window")
        if (window !in windows) return null
        return ChartViewport(window, bundle.getFloat("chart_zoom", 1f), bundle.getLong("chart_pan"))
    }

    /**
     * Sets the window before handing over the data. Each state annotation is copied into a
     * ChartAnnotation with the same id, timestamp, kind and note.
     */
    fun render(chart: GlucoseChartView, state: PumpUiState) {
        chart.setWindow(state.windowMillis)
        chart.setData(state.glucoseHistory, state.thresholds.low, state.thresholds.high,
            state.thresholds.urgentLow, state.thresholds.urgentHigh, state.unit, state.minGlucoseMgDl,
            state.maxGlucoseMgDl, state.insulinEvents, state.predicted30, state.annotations.map {
                ChartAnnotation(it.id, it.tsMs, it.kind, it.note)
            }, state.insulinTimeline)
    }

    fun attachEventControls(activity: AppCompatActivity, chart: GlucoseChartView) {
        chart.setOnInsulinEventsSelected { showEvents(activity, it) }
        activity.findViewById<View>(R.id.btnChartEvents).setOnClickListener {
            showEvents(activity, chart.visibleInsulinEvents())
        }
        activity.findViewById<View>(R.id.btnChartEarlier).setOnClickListener { chart.panEarlier() }
        activity.findViewById<View>(R.id.btnChartLater).setOnClickListener { chart.panLater() }
        // Runs once at attach time so the label and pan buttons start out matching the chart.
        updateEventControls(activity, chart)
    }

    fun updateEventControls(activity: AppCompatActivity, chart: GlucoseChartView) {
        activity.findViewById<TextView>(R.id.btnChartEvents)
            .text = activity.getString(R.string.chart_events_button, chart.visibleInsulinEvents().size)
        // Disabled pan buttons are also dimmed to 40% opacity, and enabled ones return to full
        // opacity.
        listOf(R.id.btnChartEarlier to chart.canPanEarlier(), R.id.btnChartLater to chart.canPanLater()).forEach { (id, enabled) ->
            activity.findViewById<View>(id).apply { isEnabled = enabled; alpha = if (enabled) 1f else 0.4f }
        }
    }

    /**
     * There is no else branch, so if InsulinEventKind gains a value, this when must gain a branch
     * before it compiles.
     */
    private fun kindLabel(kind: InsulinEventKind): Int = when (kind) {
        InsulinEventKind.MANUAL_BOLUS -> R.string.chart_kind_manual
        InsulinEventKind.CORRECTION -> R.string.chart_kind_correction
        InsulinEventKind.MEAL_BOLUS -> R.string.chart_kind_meal
        InsulinEventKind.MEAL_CORRECTION -> R.string.chart_kind_meal_correction
        InsulinEventKind.AUTOMATIC_BOLUS -> R.string.chart_kind_automatic
        InsulinEventKind.AUTO_BASAL -> R.string.chart_kind_basal
        InsulinEventKind.UNKNOWN_BOLUS -> R.string.chart_kind_unknown
    }

    private fun showEvents(activity: AppCompatActivity, events: List<ChartInsulinEvent>) {
        if (events.isEmpty()) {
            AlertDialog.Builder(activity).setTitle(R.string.chart_events_title)
                .setMessage(R.string.chart_events_empty).setPositiveButton(android.R.string.ok, null).show()
            return
        }
        // Sorts newest first, and events sharing a timestamp are ordered by id so the list order
        // stays the same between openings.
        val sorted = events.sortedWith(compareByDescending<ChartInsulinEvent> { it.timestampMs }
            .thenBy { it.id })
        val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)
        // Prints every fraction digit a Double carries, without thousands separators, using the
        // default locale.
        val unitsFormat = NumberFormat.getNumberInstance().apply {
            maximumFractionDigits = 340
            isGroupingUsed = false
        }
        fun detail(event: ChartInsulinEvent): String {
            // NaN, infinite or negative amounts fall back to the unknown-amount text, so -0.5
            // shows as unknown rather than as a number.
            val amount = event.units.takeIf { it.isFinite() && it >= 0.0 }?.let { unitsFormat.format(it) }
                ?: activity.getString(R.string.chart_amount_unknown)
            return activity.getString(R.string.chart_event_detail,
                dateFormat.format(Date(event.timestampMs)),
                activity.getString(kindLabel(event.kind)), amount)
        }
        // The click index refers to sorted, the same list the adapter shows, so a tapped row opens
        // its own detail in a second dialog.
        AlertDialog.Builder(activity).setTitle(R.string.chart_events_title)
            .setAdapter(object : BaseAdapter() {
                override fun getCount() = sorted.size
                override fun getItem(position: Int) = sorted[position]
                override fun getItemId(position: Int) = position.toLong()
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Multiplying by density converts dp to pixels: at density 2.0 the padding is
                    // 32 px and the minimum row height is 96 px.
                    val padding = (16 * activity.resources.displayMetrics.density).toInt()
                    val row = convertView as? TextView ?: TextView(activity).apply {
                        setPadding(padding, padding, padding, padding)
                        minHeight = (48 * activity.resources.displayMetrics.density).toInt()
                        textSize = 16f
                        setTextColor(ContextCompat.getColor(activity, R.color.text_primary))
                    }
                    row.text = detail(getItem(position))
                    return row
                }
            }) { _, index ->
                AlertDialog.Builder(activity).setTitle(R.string.chart_events_title)
                    .setMessage(detail(sorted[index])).setPositiveButton(android.R.string.ok, null).show()
            }
            .setNegativeButton(android.R.string.cancel, null).show()
    }
}
