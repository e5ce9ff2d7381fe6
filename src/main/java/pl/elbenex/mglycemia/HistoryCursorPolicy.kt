/*
 * Keeps a forward-only seq cursor: maxOf picks the largest seq by unsigned order, advance moves to
 * it only when strictly ahead, and nextFetchStart maps no cursor to 0.
 */
package pl.elbenex.mglycemia

/**
 * Cursor & ordering policy for the seq cursor.
 *
 * seqs are compared as unsigned uint32 (values above 2^31 must not sort as
 * negative). The cursor only moves forward to a strictly greater seq.
 */
object HistoryCursorPolicy {
    /**
     * Masking to 32 bits turns -1 into 4294967295, so it sorts above 5.
     */
    fun toUnsigned(seq: Int): Long = seq.toLong() and 0xFFFFFFFFL

    /** Max seq by unsigned comparison; null when empty. */
    fun maxOf(seqs: Iterable<Int>): Int? {
        var best: Int? = null
        for (s in seqs) {
            if (best == null || toUnsigned(s) > toUnsigned(best)) best = s
        }
        return best
    }

    /** Seq to start fetching from: the cursor (0 when there is none). */
    fun nextFetchStart(cursor: Int?): Int = cursor ?: 0

    /** Advance the cursor to the max seen iff it is strictly ahead; else keep. */
    fun advance(cursor: Int?, seen: Iterable<Int>): Int? {
        // Empty input keeps the cursor, even null.
        val m = maxOf(seen) ?: return cursor
        // A null cursor always takes the max.
        return if (cursor != null && toUnsigned(m) <= toUnsigned(cursor)) cursor else m
    }
}
