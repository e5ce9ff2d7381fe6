package pl.elbenex.mglycemia

/** Events grouped in one chart lane at one timestamp. */
data class ChartEventGroup(
    val lane: ChartEventLane,
    val timestampMs: Long,
    val events: List<ChartInsulinEvent>,
)
