/*
 * Draws the glucose chart: round gridlines from GlucoseChartGeometry, the target band and the
 * threshold lines, the smoothed glucose curve from GlucoseCurveSmoother, the 30-minute prediction,
 * annotation lines, insulin markers grouped by InsulinChartGeometry and the IOB/basal strip. The
 * viewport is a preset window, a zoom factor and a pan offset back from the live edge (now, or the
 * latest data when that lies later, plus the prediction's 30 minutes). Drag pans, pinch zooms and
 * a tap on a marker reports its events; the buttons of the screens call the same pan and zoom
 * methods. When a change settles, the view asks for older or newer data once the visible range
 * comes within one visible span of the loaded data's edges: older after a move to earlier times,
 * newer after a move to later ones, either after a zoom alone.
 */
package pl.elbenex.mglycemia

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import pl.elbenex.mglycemia.ui.components.MGDL_PER_MMOL

class GlucoseChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Zoom factor and whether a user action (gesture or button) caused the change. */
    var onViewportChanged: (Float, Boolean) -> Unit = { _, _ -> }

    /** Visible start and end in epoch ms, and whether the view sits at the live edge. */
    var onVisibleRangeSettled: (Long, Long, Boolean) -> Unit = { _, _, _ -> }

    /** Oldest visible timestamp, when the view nears the start of the loaded data. */
    var onOlderDataNeeded: (Long) -> Unit = {}

    /** Newest visible timestamp, when the view nears the end of the loaded data. */
    var onNewerDataNeeded: (Long) -> Unit = {}

    /** Events of the marker the user tapped. */
    var onInsulinEventsSelected: (List<ChartInsulinEvent>) -> Unit = {}

    /** Listener form of [onInsulinEventsSelected]; its JVM name keeps it apart from the setter. */
    @JvmName("setInsulinEventsListener")
    fun setOnInsulinEventsSelected(listener: (List<ChartInsulinEvent>) -> Unit) {
        onInsulinEventsSelected = listener
    }

    private var windowMillis = 21_600_000L
    private var zoom = 1f
    private var panOffsetMs = 0L
    /** Pan change since the last settle: above zero earlier, below zero later. */
    private var panMovedMs = 0L

    private var history: List<Pair<Long, Int>> = emptyList()
    private var low = 70
    private var high = 180
    private var urgentLow = 55
    private var urgentHigh = 250
    private var unit = GlucoseUnit.MGDL
    private var events: List<ChartInsulinEvent> = emptyList()
    private var predicted30: Int? = null
    private var annotations: List<ChartAnnotation> = emptyList()
    private var timeline: List<InsulinTimelinePoint> = emptyList()
    private var scale = GlucoseChartGeometry.verticalScale(40, 300)
    private var strip: InsulinChartGeometry.InsulinStrip? = null

    /** Marker centres of the last draw, for tap selection. */
    private val markers = mutableListOf<Triple<Float, Float, ChartEventGroup>>()

    private val dp = resources.displayMetrics.density
    private fun colorOf(id: Int) = ContextCompat.getColor(context, id)
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorOf(R.color.border_subtle); strokeWidth = dp }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colorOf(R.color.text_secondary); textSize = 10 * dp }
    private val bandPaint = Paint().apply { color = colorOf(R.color.glucose_in_range_bg) }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = dp; style = Paint.Style.STROKE }
    private val curvePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = colorOf(R.color.accent_primary_bright); strokeWidth = 2.5f * dp; style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dash = DashPathEffect(floatArrayOf(6 * dp, 4 * dp), 0f)

    private var userDriven = false
    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (abs(distanceX) > abs(distanceY)) parent?.requestDisallowInterceptTouchEvent(true)
            userDriven = true
            // A drag to the right (negative distanceX) shows earlier times.
            moveTo(zoom, panOffsetMs - (distanceX * span() / plotWidth()).toLong())
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val hit = markers.minByOrNull { abs(it.first - e.x) + abs(it.second - e.y) }
            if (hit == null || abs(hit.first - e.x) + abs(hit.second - e.y) > 24 * dp) return false
            onInsulinEventsSelected(hit.third.events)
            return true
        }
    })
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            userDriven = true
            zoomAround(zoom * detector.scaleFactor, (detector.focusX - LEFT * dp) / plotWidth())
            return true
        }
    })

    init {
        contentDescription = context.getString(R.string.chart_canvas_description)
    }

    fun setData(
        history: List<Pair<Long, Int>>,
        low: Int,
        high: Int,
        urgentLow: Int,
        urgentHigh: Int,
        unit: GlucoseUnit,
        min: Int?,
        max: Int?,
        events: List<ChartInsulinEvent>,
        predicted30: Int?,
        annotations: List<ChartAnnotation>,
        timeline: List<InsulinTimelinePoint>,
    ) {
        this.history = history
        this.low = low
        this.high = high
        this.urgentLow = urgentLow
        this.urgentHigh = urgentHigh
        this.unit = unit
        this.events = events
        this.predicted30 = predicted30
        this.annotations = annotations
        this.timeline = timeline
        val values = history.map { it.second } + listOfNotNull(min, max, predicted30)
        scale = GlucoseChartGeometry.verticalScale(
            minOf(values.minOrNull() ?: low, urgentLow),
            maxOf(values.maxOrNull() ?: high, urgentHigh),
            unit == GlucoseUnit.MMOL,
        )
        strip = InsulinChartGeometry.stripScale(timeline)
        invalidate()
    }

    /** Switches to another preset window at zoom 1 on the live edge; the same window is kept as is. */
    fun setWindow(windowMillis: Long) {
        if (windowMillis == this.windowMillis) return
        this.windowMillis = windowMillis
        moveTo(1f, 0L)
        settle()
    }

    fun restoreViewport(viewport: ChartViewport) {
        windowMillis = viewport.windowMillis
        // Not held to the loaded data: the settle below asks for the data of a range beyond it.
        zoom = viewport.zoom.coerceIn(1f, maxZoom())
        panOffsetMs = viewport.panOffsetMs.coerceAtLeast(0L)
        invalidate()
        onViewportChanged(zoom, false)
        settle()
    }

    fun viewport(): ChartViewport = ChartViewport(windowMillis, zoom, panOffsetMs)

    fun zoomIn() = buttonZoom(zoom * ZOOM_STEP)

    fun zoomOut() = buttonZoom(zoom / ZOOM_STEP)

    fun resetView() {
        moveTo(1f, 0L)
        settle()
    }

    fun panEarlier() = buttonPan(panOffsetMs + span() / 2)

    fun panLater() = buttonPan(panOffsetMs - span() / 2)

    fun canPanEarlier(): Boolean = panOffsetMs < maxPan()

    fun canPanLater(): Boolean = panOffsetMs > 0L

    fun visibleInsulinEvents(): List<ChartInsulinEvent> {
        val end = visibleEnd()
        return events.filter { it.timestampMs in end - span()..end }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        if (!scaler.isInProgress) gestures.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (userDriven) settle()
            userDriven = false
        }
        return true
    }

    private fun buttonZoom(target: Float) {
        userDriven = true
        zoomAround(target, 0.5f)
        userDriven = false
        settle()
    }

    private fun buttonPan(target: Long) {
        userDriven = true
        moveTo(zoom, target)
        userDriven = false
        settle()
    }

    /** Zooms keeping the time at [fraction] of the plot width in place. */
    private fun zoomAround(target: Float, fraction: Float) {
        val end = visibleEnd()
        val focus = end - span() + (span() * fraction.coerceIn(0f, 1f)).toLong()
        val newZoom = target.coerceIn(1f, maxZoom())
        val newSpan = (windowMillis / newZoom).toLong()
        moveTo(newZoom, anchor() - (focus + (newSpan * (1f - fraction.coerceIn(0f, 1f))).toLong()))
    }

    /** Pans stop at the live edge and at the oldest loaded reading, unless already beyond it. */
    private fun moveTo(newZoom: Float, newPan: Long) {
        zoom = newZoom.coerceIn(1f, maxZoom())
        val pan = newPan.coerceAtMost(maxOf(maxPan(), panOffsetMs)).coerceAtLeast(0L)
        panMovedMs += pan - panOffsetMs
        panOffsetMs = pan
        invalidate()
        onViewportChanged(zoom, userDriven)
    }

    /** Older/newer requests go first, so a pin they cause can be released at the live edge. */
    private fun settle() {
        val end = visibleEnd()
        val start = end - span()
        val first = history.firstOrNull()?.first
        val last = history.lastOrNull()?.first
        // One direction only: asking for both right after an older load pins a newer window again.
        val moved = panMovedMs
        panMovedMs = 0L
        if (moved >= 0 && (first == null || start < first + span())) onOlderDataNeeded(start)
        if (moved <= 0 && (last == null || end > last - span())) onNewerDataNeeded(end)
        onVisibleRangeSettled(start, end, panOffsetMs == 0L)
    }

    private fun span(): Long = (windowMillis / zoom).toLong().coerceAtLeast(1L)

    private fun maxZoom(): Float = (windowMillis.toFloat() / MIN_SPAN_MS).coerceAtLeast(1f)

    private fun anchor(): Long {
        val latest = InsulinChartGeometry.latestTimestamp(history.lastOrNull()?.first, events.maxOfOrNull { it.timestampMs })
        return maxOf(latest ?: 0L, System.currentTimeMillis()) + if (predicted30 != null) PREDICTION_MS else 0L
    }

    private fun visibleEnd(): Long = anchor() - panOffsetMs

    private fun maxPan(): Long {
        val first = history.firstOrNull()?.first ?: return 0L
        return (anchor() - span() - first).coerceAtLeast(0L)
    }

    private fun plotWidth(): Float = (width - (LEFT + RIGHT) * dp).coerceAtLeast(1f)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val end = visibleEnd()
        val span = span()
        val start = end - span
        val left = LEFT * dp
        val right = width - RIGHT * dp
        val stripHeight = if (strip != null) STRIP * dp else 0f
        val laneTop = height - (AXIS + LANE) * dp - stripHeight
        val top = 8 * dp
        fun x(t: Long) = left + (t - start).toFloat() / span * (right - left)
        fun y(v: Int) = laneTop - (v - scale.min).toFloat() / scale.span * (laneTop - top)

        // Horizontal gridlines with their values, and time gridlines with local labels.
        textPaint.textAlign = Paint.Align.RIGHT
        for (v in scale.ticks()) {
            canvas.drawLine(left, y(v), right, y(v), gridPaint)
            val label = if (unit == GlucoseUnit.MMOL) String.format(Locale.getDefault(), "%.1f", v / MGDL_PER_MMOL) else v.toString()
            canvas.drawText(label, left - 4 * dp, y(v) + 3 * dp, textPaint)
        }
        val skeleton = if (span > 2 * GlucoseChartGeometry.DAY) "dMMM" else "jm"
        val format = SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton), Locale.getDefault())
        textPaint.textAlign = Paint.Align.CENTER
        for (t in GlucoseChartGeometry.axisTicks(start, end, span, ((right - left) / (64 * dp)).toInt().coerceAtLeast(2))) {
            canvas.drawLine(x(t), top, x(t), laneTop, gridPaint)
            canvas.drawText(format.format(Date(t)), x(t), height - 4 * dp, textPaint)
        }

        canvas.save()
        canvas.clipRect(left, top, right, laneTop)
        // Target band between low and high, solid low/high lines and dashed urgent lines.
        canvas.drawRect(left, y(high), right, y(low), bandPaint)
        for ((value, id, dashed) in listOf(Triple(low, R.color.glucose_low, false), Triple(high, R.color.glucose_high, false),
            Triple(urgentLow, R.color.glucose_low, true), Triple(urgentHigh, R.color.glucose_urgent_high, true))) {
            linePaint.color = colorOf(id)
            linePaint.pathEffect = if (dashed) dash else null
            canvas.drawLine(left, y(value), right, y(value), linePaint)
        }

        // Annotations: a vertical line in the kind's colour, with the note (or kind) at the top.
        textPaint.textAlign = Paint.Align.LEFT
        for (annotation in annotations) {
            if (annotation.tsMs !in start..end) continue
            linePaint.color = AnnotationKinds.color(annotation.kind)
            linePaint.pathEffect = null
            canvas.drawLine(x(annotation.tsMs), top, x(annotation.tsMs), laneTop, linePaint)
            canvas.drawText((annotation.note ?: annotation.kind).take(16), x(annotation.tsMs) + 3 * dp, top + 10 * dp, textPaint)
        }

        // The curve runs through the visible readings and one beyond each edge; gaps longer than
        // three typical steps (and at least 20 minutes) break it.
        val from = (history.indexOfFirst { it.first >= start }.let { if (it < 0) history.size else it } - 1).coerceAtLeast(0)
        val to = history.indexOfLast { it.first <= end }.let { if (it < 0) -1 else minOf(it + 1, history.size - 1) }
        if (history.isEmpty()) {
            textPaint.textAlign = Paint.Align.CENTER
            canvas.drawText(context.getString(R.string.chart_no_glucose), (left + right) / 2, (top + laneTop) / 2, textPaint)
        } else if (to >= from) {
            val typical = (history.last().first - history.first().first) / maxOf(1, history.size - 1)
            val gap = maxOf(20 * GlucoseChartGeometry.MINUTE, 3 * typical)
            val path = Path()
            var run = mutableListOf<Pair<Long, Int>>()
            for (i in from..to) {
                if (run.isNotEmpty() && history[i].first - run.last().first > gap) {
                    addRun(path, run, ::x, ::y); run = mutableListOf()
                }
                run.add(history[i])
            }
            addRun(path, run, ::x, ::y)
            canvas.drawPath(path, curvePaint)

            // Prediction: a dashed line from the last reading to its value 30 minutes later.
            val last = history.last()
            predicted30?.let { predicted ->
                linePaint.color = colorOf(R.color.text_secondary)
                linePaint.pathEffect = dash
                canvas.drawLine(x(last.first), y(last.second), x(last.first + PREDICTION_MS), y(predicted), linePaint)
                fillPaint.color = linePaint.color
                canvas.drawCircle(x(last.first + PREDICTION_MS), y(predicted), 3 * dp, fillPaint)
            }
        }
        canvas.restore()

        // Insulin lane: bolus groups as shaped markers, automatic deliveries as short ticks.
        markers.clear()
        val columns = ((right - left) / (14 * dp)).toInt()
        val laneY = laneTop + LANE * dp / 2
        for (group in InsulinChartGeometry.groupBoluses(events, start, end, columns)) {
            val kinds = group.events.map { it.kind }
            fillPaint.color = when {
                kinds.all { it == InsulinEventKind.UNKNOWN_BOLUS } -> 0xFFF59E0B.toInt()
                kinds.any { it == InsulinEventKind.MEAL_BOLUS || it == InsulinEventKind.MEAL_CORRECTION } -> 0xFF38BDF8.toInt()
                else -> colorOf(R.color.text_primary)
            }
            drawMarker(canvas, InsulinChartGeometry.markerShape(kinds), x(group.timestampMs), laneY)
            markers.add(Triple(x(group.timestampMs), laneY, group))
        }
        val automatic = events.filter { InsulinChartGeometry.isAutomatic(it.kind) }
        for (group in InsulinChartGeometry.group(automatic, start, end, columns)) {
            linePaint.color = colorOf(if (group.lane == ChartEventLane.BASAL) R.color.accent_basal else R.color.accent_insulin)
            linePaint.pathEffect = null
            canvas.drawLine(x(group.timestampMs), laneY + 3 * dp, x(group.timestampMs), laneY + 7 * dp, linePaint)
            markers.add(Triple(x(group.timestampMs), laneY + 5 * dp, group))
        }

        // IOB/basal strip: basal as steps, IOB as a line, each scaled to its own maximum.
        val scaleStrip = strip ?: return
        val stripBottom = laneTop + LANE * dp + stripHeight
        val visible = timeline.filter { it.tsMs in start..end }
        fillPaint.color = 0x8C818CF8.toInt()
        if (scaleStrip.maxBasal > 0f) visible.zipWithNext { a, b ->
            val basal = a.basal?.takeIf { it.isFinite() && it > 0f } ?: return@zipWithNext
            canvas.drawRect(x(a.tsMs), stripBottom - basal / scaleStrip.maxBasal * stripHeight, x(b.tsMs), stripBottom, fillPaint)
        }
        if (scaleStrip.maxIob > 0f) {
            val iob = Path()
            visible.filter { it.iob?.isFinite() == true }.forEachIndexed { i, p ->
                val py = stripBottom - p.iob!!.coerceAtLeast(0f) / scaleStrip.maxIob * stripHeight
                if (i == 0) iob.moveTo(x(p.tsMs), py) else iob.lineTo(x(p.tsMs), py)
            }
            linePaint.color = colorOf(R.color.accent_insulin)
            linePaint.pathEffect = null
            canvas.drawPath(iob, linePaint)
        }
    }

    /** Appends one unbroken run of readings as monotone Bézier segments. */
    private fun addRun(path: Path, run: List<Pair<Long, Int>>, x: (Long) -> Float, y: (Int) -> Float) {
        if (run.isEmpty()) return
        val xs = DoubleArray(run.size) { x(run[it].first).toDouble() }
        val ys = DoubleArray(run.size) { y(run[it].second).toDouble() }
        path.moveTo(xs[0].toFloat(), ys[0].toFloat())
        val c = GlucoseCurveSmoother.monotoneControls(xs, ys)
        for (i in 0 until run.size - 1) {
            path.cubicTo(c[i * 4].toFloat(), c[i * 4 + 1].toFloat(), c[i * 4 + 2].toFloat(), c[i * 4 + 3].toFloat(),
                xs[i + 1].toFloat(), ys[i + 1].toFloat())
        }
    }

    private fun drawMarker(canvas: Canvas, shape: ChartMarkerShape, cx: Float, cy: Float) {
        val r = 5 * dp
        when (shape) {
            ChartMarkerShape.CIRCLE -> canvas.drawCircle(cx, cy, r, fillPaint)
            ChartMarkerShape.DIAMOND -> canvas.drawPath(Path().apply {
                moveTo(cx, cy - r); lineTo(cx + r, cy); lineTo(cx, cy + r); lineTo(cx - r, cy); close()
            }, fillPaint)
            ChartMarkerShape.TRIANGLE -> canvas.drawPath(Path().apply {
                moveTo(cx, cy - r); lineTo(cx + r, cy + r); lineTo(cx - r, cy + r); close()
            }, fillPaint)
        }
    }

    private companion object {
        /** Margins and rows in dp: value labels on the left, insulin lane, IOB/basal strip, time labels. */
        const val LEFT = 36
        const val RIGHT = 8
        const val LANE = 18
        const val STRIP = 24
        const val AXIS = 16
        const val ZOOM_STEP = 1.5f
        const val MIN_SPAN_MS = 15 * GlucoseChartGeometry.MINUTE
        const val PREDICTION_MS = 30 * GlucoseChartGeometry.MINUTE
    }
}
