/*
 * Turns insulin events and time-series points into chart layout choices: where the timeline ends,
 * which lane each event kind uses, how events merge into grid cells, which marker shape a group
 * gets and how far each strip scales. Grouping maps an event to a cell from its fractional
 * position in the window times the column count. Callers must therefore pass end greater than
 * start and a positive column count, or they get an empty list. Both grouping methods sort members
 * by timestamp and then id, so a group's representative time is its middle member.
 */
package pl.elbenex.mglycemia

/**
 * Chart geometry helpers for insulin rendering: timeline end, lane and
 * grid-cell grouping, marker shape family and strip max-normalisation.
 */
internal object InsulinChartGeometry {
    /**
     * Right edge of the plotted timeline: the latest of the last glucose
     * timestamp and the last insulin timestamp.
     */
    fun latestTimestamp(glucose: Long?, insulin: Long?): Long? = when {
        // When both inputs are null the result is null, so there is no timeline end.
        glucose == null -> insulin
        insulin == null -> glucose
        else -> maxOf(glucose, insulin)
    }

    /** Maps each event kind to its fixed chart lane. */
    fun lane(kind: InsulinEventKind): ChartEventLane = when (kind) {
        InsulinEventKind.MANUAL_BOLUS,
        InsulinEventKind.CORRECTION,
        InsulinEventKind.MEAL_BOLUS,
        InsulinEventKind.MEAL_CORRECTION,
        -> ChartEventLane.BOLUS
        InsulinEventKind.AUTOMATIC_BOLUS -> ChartEventLane.AUTOMATIC
        InsulinEventKind.AUTO_BASAL -> ChartEventLane.BASAL
        InsulinEventKind.UNKNOWN_BOLUS -> ChartEventLane.UNKNOWN
    }

    /**
     * Grid-cell grouping: events on the same lane whose timestamps
     * quantise into the same [columns]-cell of the window are one group; the
     * representative timestamp is the MEDIAN event of the cell.
     */
    fun group(
        events: List<ChartInsulinEvent>,
        start: Long,
        end: Long,
        columns: Int,
    ): List<ChartEventGroup> {
        // This guard also keeps span above zero, so the cell division never divides by zero.
        if (end <= start || columns <= 0) return emptyList()
        val origin = start.toDouble()
        val span = end - origin
        return events
            .asSequence()
            .filter { it.timestampMs in start..end }
            .sortedWith(compareBy({ it.timestampMs }, { it.id }))
            .groupBy { event ->
                val cell = ((event.timestampMs - origin) / span * columns).toInt()
                // An event exactly at end computes cell 10 and is clamped into the last cell, 9.
                lane(event.kind) to cell.coerceIn(0, columns - 1)
            }
            .map { (key, grouped) ->
                ChartEventGroup(
                    lane = key.first,
                    timestampMs = grouped[grouped.size / 2].timestampMs,
                    events = grouped,
                )
            }
    }

    /**
     * Bolus-lane grouping by grid cell; automatic events are excluded, so they
     * cannot group with or sway the representative timestamp of a bolus group.
     */
    fun groupBoluses(
        events: List<ChartInsulinEvent>,
        start: Long,
        end: Long,
        columns: Int,
    ): List<ChartEventGroup> {
        // Lane plays no part here, so UNKNOWN_BOLUS events share cells with the other manual kinds
        // and are labelled BOLUS, even though lane() would put them in UNKNOWN.
        if (end <= start || columns <= 0) return emptyList()
        val origin = start.toDouble()
        val span = end - origin
        return events
            .asSequence()
            .filter { it.timestampMs in start..end && !isAutomatic(it.kind) }
            .sortedWith(compareBy({ it.timestampMs }, { it.id }))
            .groupBy { event ->
                (((event.timestampMs - origin) / span) * columns).toInt()
                    .coerceIn(0, columns - 1)
            }
            .map { (_, grouped) ->
                ChartEventGroup(ChartEventLane.BOLUS, grouped[grouped.size / 2].timestampMs, grouped)
            }
            .sortedBy { it.timestampMs }
    }

    /** Marker shape family: meal ▼, correction ◆, manual ●. */
    fun markerShape(kinds: List<InsulinEventKind>): ChartMarkerShape =
        when (kinds.minOfOrNull(::markerShapeFamily) ?: 3) {
            // The lowest family among the kinds wins, so meal beats correction and correction
            // beats manual. For example, [MANUAL_BOLUS, CORRECTION] gives 1, which is DIAMOND. An
            // empty list or only automatic or unknown kinds falls to 3, which is TRIANGLE.
            0 -> ChartMarkerShape.TRIANGLE
            1 -> ChartMarkerShape.DIAMOND
            2 -> ChartMarkerShape.CIRCLE
            else -> ChartMarkerShape.TRIANGLE
        }

    /** Per-source max-normalisation: `ylim(0, max)`. 0/0 ⇒ strip hidden. */
    fun stripScale(points: List<InsulinTimelinePoint>): InsulinStrip? {
        // Each fold starts at 0 and keeps the largest finite value, so null, NaN, infinite and
        // negative values never raise it. For example, iob values [null, 1.5, NaN, 0.8] give 1.5.
        val maxIob = points.fold(0f) { acc, p -> p.iob?.takeIf { it.isFinite() }?.coerceAtLeast(acc) ?: acc }
        val maxBasal = points.fold(0f) { acc, p -> p.basal?.takeIf { it.isFinite() }?.coerceAtLeast(acc) ?: acc }
        return if (maxIob <= 0f && maxBasal <= 0f) null else InsulinStrip(maxIob, maxBasal)
    }

    fun isAutomatic(kind: InsulinEventKind): Boolean =
        kind == InsulinEventKind.AUTO_BASAL || kind == InsulinEventKind.AUTOMATIC_BOLUS

    data class InsulinStrip(val maxIob: Float, val maxBasal: Float)

    /**
     * Lower numbers mean higher priority in markerShape, which takes the minimum.
     */
    private fun markerShapeFamily(kind: InsulinEventKind): Int = when (kind) {
        InsulinEventKind.MEAL_BOLUS,
        InsulinEventKind.MEAL_CORRECTION,
        -> 0
        InsulinEventKind.CORRECTION -> 1
        InsulinEventKind.MANUAL_BOLUS -> 2
        else -> 3
    }
}
