/*
 * Names the stored annotation kinds and maps each one to a display color. Any kind not matched,
 * NOTE included, falls through to the same gray.
 */
package pl.elbenex.mglycemia

object AnnotationKinds {
    const val MEAL = "meal"
    const val EXERCISE = "exercise"
    const val BAD_READING = "bad_reading"
    const val NOTE = "note"

    /** Kolor ARGB dla danego typu adnotacji. */
    fun color(kind: String): Int = when (kind) {
        MEAL -> 0xFF10B981.toInt()     // zielony
        EXERCISE -> 0xFF22D3EE.toInt() // cyjan
        BAD_READING -> 0xFFF59E0B.toInt() // bursztynowy
        else -> 0xFF94A3B8.toInt()     // szary — notatka
    }
}
