/*
 * Carries one event's seq, a nullable tsMs, a numeric typeId and text.
 */
package pl.elbenex.mglycemia

data class EventRow(
    val seq: Int,
    val tsMs: Long?,
    val typeId: Int,
    val text: String,
)
