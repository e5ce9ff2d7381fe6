/*
 * Orders chart insulin events by timestamp, earliest first; equal timestamps compare as zero, so
 * another comparator can break the tie.
 */
package pl.elbenex.mglycemia

/** Sortuje zdarzenia insuliny od najwcześniejszego do najnowszego. */
internal class InsulinEventTimestampComparator : Comparator<ChartInsulinEvent> {
    override fun compare(a: ChartInsulinEvent, b: ChartInsulinEvent): Int =
        compareValues(a.timestampMs, b.timestampMs)
}
