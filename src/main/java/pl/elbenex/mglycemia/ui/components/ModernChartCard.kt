/*
 * Renders the glucose chart card: window chips, a legend, a GlucoseChartView embedded through
 * AndroidView, zoom and pan buttons, a button listing the insulin events in view, and a dialog for
 * adding annotations. Data flows into the view from the AndroidView update block, which pushes the
 * window and calls setData only when a fingerprint of the inputs changes. The view reports back
 * through callbacks that post onto its own queue before writing Compose state, so pan
 * availability, the zoom label and the event count are read after the view has handled the change.
 * A remembered ChartHolder keeps the view reference and the last applied window, data key and
 * restored viewport across recompositions, so the same work is not repeated.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import pl.elbenex.mglycemia.ChartAnnotation
import pl.elbenex.mglycemia.ChartInsulinEvent
import pl.elbenex.mglycemia.ChartViewport
import pl.elbenex.mglycemia.GlucoseChartView
import pl.elbenex.mglycemia.InsulinEventKind
import pl.elbenex.mglycemia.PumpUiState
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.ui.ChartViewportSnapshot

/**
 * Glucose chart panel with window chips, zoom/pan controls and the visible insulin event list.
 */
@Composable
fun ModernChartCard(
    state: PumpUiState,
    snapshot: ChartViewportSnapshot? = null,
    modifier: Modifier = Modifier,
    onWindowSelected: (Long) -> Unit = {},
    onChartOlderDataNeeded: (Long) -> Unit = {},
    onChartNewerDataNeeded: (Long) -> Unit = {},
    onChartAtLiveEdge: () -> Unit = {},
    onChartViewportCaptured: (ChartViewportSnapshot) -> Unit = {},
    onViewportApplied: () -> Unit = {},
    onOpenFullscreenChart: () -> Unit = {},
    onAddAnnotation: (Long, String, String?) -> Unit = { _, _, _ -> }
) {
    // Holds the view reference and the last window, data key and viewport pushed to it; the update
    // block compares against these fields, and the control buttons reach the view through
    // holder.view.
    val holder = remember { ChartHolder() }
    // Null means the reset button shows its short localized text instead of a zoom factor.
    var zoomLabel by remember { mutableStateOf<String?>(null) }
    // Mirrors the view's canPanEarlier()/canPanLater() and drives the enabled state of the arrow
    // controls.
    var canPanEarlier by remember { mutableStateOf(false) }
    var canPanLater by remember { mutableStateOf(false) }
    // Shown in the events button label; refreshed when a range settles and after each setData.
    var visibleInsulinCount by remember { mutableIntStateOf(0) }
    var showInsulinEvents by remember { mutableStateOf(false) }
    // Snapshot shown by the events dialog; filled either by the view's selection callback or by
    // the events button.
    var insulinEvents by remember { mutableStateOf<List<ChartInsulinEvent>>(emptyList()) }
    var showAnnotationDialog by remember { mutableStateOf(false) }
    // The view callbacks are installed once in factory; these wrappers let them call the lambdas
    // from the latest composition instead of the ones captured when the view was created.
    val latestOnOlderDataNeeded by rememberUpdatedState(onChartOlderDataNeeded)
    val latestOnNewerDataNeeded by rememberUpdatedState(onChartNewerDataNeeded)
    val latestOnChartAtLiveEdge by rememberUpdatedState(onChartAtLiveEdge)
    val latestOnChartViewportCaptured by rememberUpdatedState(onChartViewportCaptured)
    val latestOnViewportApplied by rememberUpdatedState(onViewportApplied)
    val currentLocale = appLocale()

    SectionCard(
        title = stringResource(R.string.chart_section_title),
        subtitle = stringResource(R.string.chart_hint),
        modifier = modifier,
        trailing = {
            IconButton(
                onClick = { showAnnotationDialog = true }
            ) {
                // Opens AddAnnotationDialog by setting showAnnotationDialog.
                Text(
                    text = "＋",
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                )
            }
            IconButton(
                onClick = onOpenFullscreenChart
            ) {
                // Hands control to the caller's onOpenFullscreenChart.
                Text(
                    text = "⤢",
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                )
            }
        }
    ) {
        // A chip is selected only when its window equals state.windowMillis exactly, so a window
        // missing from chartWindows leaves no chip selected.
        ChipRow {
            chartWindows.forEach { (value, label) ->
                val text = stringResource(label)
                PillChip(
                    text = text,
                    selected = state.windowMillis == value,
                    onClick = { onWindowSelected(value) }
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        ChartLegend()
        Spacer(Modifier.height(12.dp))

        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Height steps with the available width; for example a 320.dp-wide card fails the
            // first check, passes the second and gets 285.dp.
            val chartHeight = when {
                maxWidth < 300.dp -> 240.dp
                maxWidth < 360.dp -> 285.dp
                else -> 330.dp
            }
            val chartModifier = Modifier
                .fillMaxWidth()
                .height(chartHeight)
            // factory runs once per view instance; update runs on it again after every
            // recomposition that reads changed state.
            AndroidView(
                factory = { context ->
                    GlucoseChartView(context).apply {
                        isClickable = true
                        isFocusable = true
                        // State writes are posted to the view's queue. The label appears only for
                        // user-driven zoom above 1.05, e.g. zoom 2.34 becomes "×2.3" in the app
                        // locale; programmatic changes or zoom near 1 clear it.
                        onViewportChanged = { zoom, userDriven ->
                            post {
                                zoomLabel = if (userDriven && zoom > 1.05f) {
                                    "×${String.format(currentLocale, "%.1f", zoom)}"
                                } else {
                                    null
                                }
                                // The explicit this. calls the view's methods rather than the
                                // same-named Compose state variables being assigned.
                                canPanEarlier = this.canPanEarlier()
                                canPanLater = this.canPanLater()
                            }
                        }
                        // Refreshes pan, count and reports the viewport as a
                        // ChartViewportSnapshot, which the caller can later return as
                        // snapshot; latestOnChartAtLiveEdge is not posted, so when
                        // unknownWindow is true it runs before the posted block.
                        onVisibleRangeSettled = { _, _, unknownWindow ->
                            post {
                                canPanEarlier = this.canPanEarlier()
                                canPanLater = this.canPanLater()
                                visibleInsulinCount = visibleInsulinEvents().size
                                val viewport = this.viewport()
                                latestOnChartViewportCaptured(
                                    ChartViewportSnapshot(
                                        windowMillis = viewport.windowMillis,
                                        zoom = viewport.zoom,
                                        panOffsetMs = viewport.panOffsetMs
                                    )
                                )
                            }
                            if (unknownWindow) latestOnChartAtLiveEdge()
                        }
                        // this. is needed because the composable's parameters of the same names
                        // would otherwise take precedence over the view's properties.
                        this.onOlderDataNeeded = { latestOnOlderDataNeeded(it) }
                        this.onNewerDataNeeded = { latestOnNewerDataNeeded(it) }
                        // Opens the events dialog with whatever events the view reports as
                        // selected.
                        onInsulinEventsSelected = { events ->
                            post {
                                insulinEvents = events
                                showInsulinEvents = true
                            }
                        }
                        // Set in factory too, so the control buttons work even before update first
                        // runs.
                        holder.view = this
                    }
                },
                modifier = chartModifier,
                update = { view ->
                    holder.view = view
                    if (holder.window != state.windowMillis) {
                        // setWindow runs only on a change; holder.window is also set by the
                        // viewport restore below, which suppresses this call when
                        // state.windowMillis then matches the restored window.
                        holder.window = state.windowMillis
                        view.setWindow(state.windowMillis)
                    }
                    val history = state.glucoseHistory
                    val pump = state.insulinEvents
                    val annotations = state.annotations.map { annotation ->
                        ChartAnnotation(annotation.id, annotation.tsMs, annotation.kind, annotation.note)
                    }
                    val insulinTimeline = state.insulinTimeline
                    // Fingerprint of the chart inputs; setData only runs when it changes.
                    val dataSignature = ChartDataKey(
                        history.size,
                        history.firstOrNull()?.first ?: 0L,
                        history.lastOrNull()?.first ?: 0L,
                        history.lastOrNull()?.second ?: 0,
                        pump.size,
                        pump.firstOrNull()?.timestampMs ?: 0L,
                        pump.lastOrNull()?.timestampMs ?: 0L,
                        state.chartFromMs,
                        state.chartToMs,
                        state.thresholds.low,
                        state.thresholds.high,
                        state.thresholds.urgentLow,
                        state.thresholds.urgentHigh,
                        state.unit,
                        state.predicted30,
                        state.minGlucoseMgDl,
                        state.maxGlucoseMgDl,
                        annotations.size,
                        annotations.firstOrNull()?.tsMs ?: 0L,
                        annotations.lastOrNull()?.tsMs ?: 0L,
                        insulinTimeline.size,
                        insulinTimeline.firstOrNull()?.tsMs ?: 0L,
                        insulinTimeline.lastOrNull()?.tsMs ?: 0L
                    )
                    if (holder.dataKey != dataSignature) {
                        // The key samples only sizes, first and last timestamps, the last glucose
                        // value and scalar settings, with 0 for empty lists; an edit in the middle
                        // of a list that keeps these unchanged leaves the key equal and skips
                        // setData.
                        holder.dataKey = dataSignature
                        view.setData(
                            history,
                            state.thresholds.low,
                            state.thresholds.high,
                            state.thresholds.urgentLow,
                            state.thresholds.urgentHigh,
                            state.unit,
                            state.minGlucoseMgDl,
                            state.maxGlucoseMgDl,
                            pump,
                            state.predicted30,
                            annotations,
                            insulinTimeline
                        )
                        // Posted so pan availability and the visible count are queried after the
                        // view has taken in the new data.
                        view.post {
                            canPanEarlier = view.canPanEarlier()
                            canPanLater = view.canPanLater()
                            visibleInsulinCount = view.visibleInsulinEvents().size
                        }
                    }
                    if (snapshot != null && holder.pendingViewport != snapshot) {
                        // Each distinct snapshot is applied once; equality with the stored one
                        // keeps later recompositions from restoring it again.
                        holder.pendingViewport = snapshot
                        holder.window = snapshot.windowMillis
                        // Order matters: the caller is told the window first, the view restores
                        // window, zoom and pan, and only then is the caller told the snapshot was
                        // applied.
                        view.post {
                            onWindowSelected(snapshot.windowMillis)
                            view.restoreViewport(
                                ChartViewport(
                                    snapshot.windowMillis,
                                    snapshot.zoom,
                                    snapshot.panOffsetMs
                                )
                            )
                            latestOnViewportApplied()
                        }
                    }
                }
            )
        }

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Zoom and reset are always enabled; holder.view?. makes a tap a no-op while no view
            // exists.
            ChartControl(
                symbol = "−",
                description = stringResource(R.string.chart_zoom_out),
                enabled = true,
                onClick = { holder.view?.zoomOut() }
            )
            // Shows the current zoom factor while zoomed in by the user, otherwise the short reset
            // text.
            ChartControl(
                symbol = zoomLabel ?: stringResource(R.string.chart_reset_short),
                description = stringResource(R.string.btn_zoom_reset),
                enabled = true,
                onClick = { holder.view?.resetView() }
            )
            ChartControl(
                symbol = "+",
                description = stringResource(R.string.chart_zoom_in),
                enabled = true,
                onClick = { holder.view?.zoomIn() }
            )
            // Enabled only while the view reported it can pan further back.
            ChartControl(
                symbol = "◀",
                description = stringResource(R.string.chart_pan_older),
                enabled = canPanEarlier,
                onClick = { holder.view?.panEarlier() }
            )
            ChartControl(
                symbol = "▶",
                description = stringResource(R.string.chart_pan_newer),
                enabled = canPanLater,
                onClick = { holder.view?.panLater() }
            )
        }

        Spacer(Modifier.height(8.dp))
        // Reads the visible events from the view at click time rather than relying on the last
        // refreshed count; with no view, orEmpty yields an empty list.
        TextButton(
            onClick = {
                insulinEvents = holder.view?.visibleInsulinEvents().orEmpty()
                showInsulinEvents = true
            },
            modifier = Modifier
                .fillMaxWidth(),
            enabled = true
        ) {
            // The count comes from visibleInsulinCount, so it can lag the list shown until the
            // next settle or data refresh.
            Text(
                text = stringResource(R.string.chart_events_button, visibleInsulinCount),
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
            )
        }
    }

    // The dialog stays composed until its dismissal clears the flag.
    if (showInsulinEvents) {
        ChartInsulinEventsDialog(
            events = insulinEvents,
            onDismiss = { showInsulinEvents = false }
        )
    }

    // currentTimeMs is null when state.glucoseAt is null, in which case the dialog falls back to
    // the system clock.
    if (showAnnotationDialog) {
        AddAnnotationDialog(
            currentTimeMs = state.glucoseAt?.toEpochMilli(),
            onSave = { timeMs, kind, note ->
                onAddAnnotation(timeMs, kind, note)
            },
            onDismiss = { showAnnotationDialog = false }
        )
    }
}

/**
 * Equal-weight cell at least 48.dp tall; when disabled the clickable modifier is dropped and the
 * text is dimmed to 35% alpha, while the content description stays for accessibility services.
 */
@Composable
private fun RowScope.ChartControl(
    symbol: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val textColor = if (enabled) {
        MaterialTheme.colorScheme.onSurface
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
    }
    Row(
        modifier = Modifier
            .weight(1f)
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .then(if (enabled) Modifier.clickable(onClick = onClick) else Modifier)
            .semantics { contentDescription = description },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = symbol,
            style = MaterialTheme.typography.labelMedium.copy(
                color = textColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun ChartInsulinEventsDialog(
    events: List<ChartInsulinEvent>,
    onDismiss: () -> Unit
) {
    val currentLocale = appLocale()
    // The date-time and number formatters are rebuilt only when the locale changes and are reused
    // for every row.
    val dateFormat = remember(currentLocale) {
        DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.MEDIUM,
            currentLocale
        )
    }
    val amountFormat = remember(currentLocale) {
        NumberFormat.getNumberInstance(currentLocale).apply {
            // At most three decimals and no grouping, e.g. 1234.5 shows as "1234.5" and 2.0 as
            // "2".
            maximumFractionDigits = 3
            isGroupingUsed = false
        }
    }
    val orderedEvents = remember(events) {
        // Newest first; events with equal timestamps are ordered by id so the list is stable.
        events.sortedWith(compareByDescending<ChartInsulinEvent> { it.timestampMs }.thenBy { it.id })
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.close))
            }
        },
        title = { Text(stringResource(R.string.chart_events_title)) },
        text = {
            if (orderedEvents.isEmpty()) {
                Text(stringResource(R.string.chart_events_empty))
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Only the first 60 rows are composed; the rest are summarized below.
                    orderedEvents.take(60).forEach { event ->
                        val kind = stringResource(event.kind.labelRes())
                        // NaN or infinite unit amounts show the localized unknown-amount text
                        // instead of a number.
                        val units = if (event.units.isFinite()) {
                            amountFormat.format(event.units)
                        } else {
                            stringResource(R.string.chart_amount_unknown)
                        }
                        Text(
                            text = stringResource(
                                R.string.chart_event_detail,
                                dateFormat.format(Date(event.timestampMs)),
                                kind,
                                units
                            ),
                            modifier = Modifier.padding(vertical = 3.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // For example 75 events show 60 rows followed by a note about the remaining
                    // 15.
                    if (orderedEvents.size > 60) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = stringResource(R.string.chart_events_more, orderedEvents.size - 60),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    )
}

/**
 * The when is exhaustive over the enum, so a new InsulinEventKind will not compile until it gets a
 * label here.
 */
private fun InsulinEventKind.labelRes(): Int = when (this) {
    InsulinEventKind.MANUAL_BOLUS -> R.string.chart_kind_manual
    InsulinEventKind.CORRECTION -> R.string.chart_kind_correction
    InsulinEventKind.MEAL_BOLUS -> R.string.chart_kind_meal
    InsulinEventKind.MEAL_CORRECTION -> R.string.chart_kind_meal_correction
    InsulinEventKind.AUTOMATIC_BOLUS -> R.string.chart_kind_automatic
    InsulinEventKind.AUTO_BASAL -> R.string.chart_kind_basal
    InsulinEventKind.UNKNOWN_BOLUS -> R.string.chart_kind_unknown
}

@Composable
private fun ChartLegend() {
    // FlowRow wraps entries onto new lines on narrow widths; glyph colors are fixed values, not
    // taken from the theme.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        LegendGlyph("▲", Color(0xFF38BDF8), stringResource(R.string.chart_kind_meal))
        LegendGlyph("◆", Color(0xFFF8FAFC), stringResource(R.string.chart_kind_correction))
        LegendGlyph("●", Color(0xFFF8FAFC), stringResource(R.string.chart_kind_manual))
        LegendGlyph("▲", Color(0xFFF59E0B), stringResource(R.string.chart_kind_unknown))
        LegendGlyph("▬", Color(0x8C818CF8), stringResource(R.string.chart_kind_basal))
        LegendGlyph("┃", Color(0xFF22D3EE), stringResource(R.string.chart_legend_annotation))
    }
}

@Composable
private fun LegendGlyph(glyph: String, color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = glyph,
            style = MaterialTheme.typography.labelSmall.copy(color = color, fontSize = 10.sp)
        )
        Spacer(Modifier.width(3.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp
            ),
            maxLines = 1
        )
    }
}

/**
 * The event time is the base time minus the chosen offset; the kind key, time and trimmed note are
 * handed to onSave, and the dialog closes itself after saving.
 */
@Composable
private fun AddAnnotationDialog(
    currentTimeMs: Long?,
    onSave: (Long, String, String?) -> Unit,
    onDismiss: () -> Unit
) {
    val currentLocale = appLocale()
    val timeLabel = remember(currentLocale) { DateFormat.getTimeInstance(DateFormat.SHORT, currentLocale) }
    // With no glucose timestamp the base is read from the clock on each composition, so the shown
    // time can move while the dialog is open.
    val baseTimeMs = currentTimeMs ?: System.currentTimeMillis()
    // Starts on the first key of annotationKinds; the kind is passed on as that string key.
    var selectedKind by remember { mutableStateOf("meal") }
    var minutesAgo by remember { mutableIntStateOf(0) }
    var note by remember { mutableStateOf("") }
    // For example a 30 minute offset subtracts 1,800,000 ms from the base.
    val eventTimeMs = baseTimeMs - minutesAgo * 60_000L

    // Save sends a blank or whitespace-only note as null, then closes the dialog.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSave(eventTimeMs, selectedKind, note.trim().ifEmpty { null })
                    onDismiss()
                }
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.chart_add_annotation)) },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                ChipRow {
                    annotationKinds.forEach { (value, label) ->
                        val text = stringResource(label)
                        PillChip(
                            text = text,
                            selected = selectedKind == value,
                            onClick = { selectedKind = value }
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    text = stringResource(R.string.annotation_time_label),
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                )
                Spacer(Modifier.height(4.dp))
                ChipRow {
                    // Fixed offsets in minutes; 0 uses the separate "now" label.
                    listOf(0, 5, 15, 30, 60).forEach { minutes ->
                        val label = if (minutes == 0) stringResource(R.string.annotation_time_now)
                        else stringResource(R.string.annotation_time_offset_format, minutes)
                        PillChip(
                            text = label,
                            selected = minutesAgo == minutes,
                            onClick = { minutesAgo = minutes }
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Previews the resulting event time in the locale's short time format.
                Text(
                    text = timeLabel.format(Date(eventTimeMs)),
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = note,
                    onValueChange = { if (it.length <= 120) note = it },
                    label = { Text(stringResource(R.string.annotation_note_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    )
}

/**
 * Window length in milliseconds paired with its label; each product ends in a Long factor, so e.g.
 * one year, 31,536,000,000 ms, is computed without Int overflow.
 */
private val chartWindows = listOf(
    60 * 60_000L to R.string.chart_window_1h,
    3 * 60 * 60_000L to R.string.chart_window_3h,
    6 * 60 * 60_000L to R.string.chart_window_6h,
    12 * 60 * 60_000L to R.string.chart_window_12h,
    24 * 60 * 60_000L to R.string.chart_window_24h,
    7 * 24 * 60 * 60_000L to R.string.chart_window_7d,
    30L * 24 * 60 * 60_000L to R.string.chart_window_30d,
    365L * 24 * 60 * 60_000L to R.string.chart_window_1y,
)

/**
 * The string keys are what onAddAnnotation receives as the kind; the resources give only the chip
 * labels.
 */
private val annotationKinds = listOf(
    "meal" to R.string.annotation_kind_meal,
    "exercise" to R.string.annotation_kind_exercise,
    "bad_reading" to R.string.annotation_kind_bad_reading,
    "note" to R.string.annotation_kind_note,
)
