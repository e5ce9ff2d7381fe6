/*
 * Wraps another comparator and uses event id only where that comparator returns zero, so events
 * with equal primary keys always get a fixed, repeatable order.
 */
package pl.elbenex.mglycemia

/** Przy równym wyniku porównania nadrzędnego rozstrzyga po identyfikatorze zdarzenia. */
internal class InsulinEventThenByComparator(
    private val primary: Comparator<ChartInsulinEvent>,
) : Comparator<ChartInsulinEvent> {
    override fun compare(x: ChartInsulinEvent, y: ChartInsulinEvent): Int {
        val first = primary.compare(x, y)
        // A nonzero primary result decides alone, so the id can never reorder events the primary
        // comparator already tells apart.
        if (first != 0) return first
        return compareValues(x.id, y.id)
    }
}
