/*
 * Gives timestamps to incoming CGM readings and drops repeats. A reading with a positive minute
 * offset is dated from a session origin on the elapsed clock. That origin is kept as the earliest
 * estimate seen. A reading without an offset is stamped with wall time and suppressed if it is
 * unchanged within a spacing window. Every accepted reading goes through remember, which keeps
 * nearby samples in time order.
 */
package pl.elbenex.mglycemia

/**
 * Timestamping probek CGM. Probki z offsetem (minuty od wygenerowania) sa
 * datowane wzgledem poczatku sesji na zegarze elapsed; powtorzenia sa
 * odrzucane, a kolejnosc czasowa probek jest zachowana.
 */
class CgmSampleTracker(
    private val cycleMs: Long = 5 * MINUTE_MS,
    private val fallbackSpacingMs: Long = FALLBACK_SPACING_MS,
) {
    data class Sample(
        val atMs: Long,
        val mgDl: Int,
        val outOfRange: Boolean,
        /** Null przy probce bez offsetu czasu. */
        val offsetMinutes: Int?,
    )

    /**
     * Last seeded or accepted sample, used as the reference for the duplicate and ordering checks.
     */
    var latest: Sample? = null
        private set

    // Poczatek biezacej sesji, liczony z offsetu probki.
    private var sessionStartElapsedMs: Long? = null
    /**
     * Wall-clock session start. It is set only when a session begins and does not follow the
     * elapsed origin when that moves earlier.
     */
    var sessionStartWallMs: Long? = null
        private set

    private var lastOffsetMinutes: Int? = null
    private var lastOffsetMgDl: Int? = null

    /** Ustawia pierwsza znana probke, jesli zadnej jeszcze nie ma. */
    fun seed(atMs: Long, mgDl: Int, outOfRange: Boolean) {
        if (latest != null) return
        latest = Sample(atMs, mgDl, outOfRange, offsetMinutes = null)
    }

    fun accept(
        mgDl: Int,
        wallMs: Long,
        elapsedMs: Long,
        offsetMinutes: Int?,
        outOfRange: Boolean,
    ): Sample? {
        val previous = latest

        // A zero or negative offset is treated as no offset.
        val offset = offsetMinutes?.takeIf { it > 0 }
        if (offset == null) {
            // An out-of-range reading is suppressed for a full cycle. Other readings are
            // suppressed for 270000 ms by default.
            val spacing = if (outOfRange) cycleMs else fallbackSpacingMs
            if (previous?.outOfRange == outOfRange &&
                previous.mgDl == mgDl &&
                wallMs in previous.atMs until (previous.atMs + spacing)
            ) return null
            return remember(Sample(wallMs, mgDl, outOfRange, null), previous)
        }

        val priorOffsetMinutes = lastOffsetMinutes
        val priorOffsetMgDl = lastOffsetMgDl

        // Spadek offsetu oznacza nowa sesje — poczatek sesji jest kasowany.
        if (priorOffsetMinutes != null && offset < priorOffsetMinutes) {
            sessionStartElapsedMs = null
            sessionStartWallMs = null
        }
        if (sessionStartElapsedMs == null) {
            sessionStartWallMs = wallMs - offset * MINUTE_MS
        }

        // Example: offset 10 at elapsed 1000000 gives origin 400000. A later offset 15 at elapsed
        // 1310000 gives 410000, and min keeps 400000. The reading is then dated 1300000 elapsed,
        // which is 10000 ms before wallMs.
        val origin = sessionStartElapsedMs?.let { minOf(it, elapsedMs - offset * MINUTE_MS) }
            ?: (elapsedMs - offset * MINUTE_MS)
        sessionStartElapsedMs = origin
        lastOffsetMinutes = offset
        lastOffsetMgDl = mgDl

        if (offset != priorOffsetMinutes) {
            // The first offset reading after readings without an offset is dropped if it repeats
            // the previous value within one cycle.
            if (priorOffsetMinutes == null &&
                previous?.outOfRange == outOfRange &&
                previous.mgDl == mgDl &&
                wallMs in previous.atMs until (previous.atMs + cycleMs)
            ) return null
            val generatedAt = origin + offset * MINUTE_MS
            val estimatedWallMs = wallMs - (elapsedMs - generatedAt)
            return remember(
                Sample(estimatedWallMs, mgDl, outOfRange, offset),
                previous,
            )
        }

        // The same offset with a new value is stamped at receipt time. The same offset with the
        // same value is a repeat and returns null.
        if (priorOffsetMgDl != mgDl) return remember(Sample(wallMs, mgDl, outOfRange, offset), previous)

        return null
    }

    private fun remember(sample: Sample, previous: Sample?): Sample {
        // A sample that is not later than the previous one, and less than a cycle behind it, is
        // moved to 1000 ms after it. Older samples keep their time.
        val adjusted = if (previous != null &&
            sample.atMs <= previous.atMs &&
            previous.atMs - sample.atMs < cycleMs
        ) {
            sample.copy(atMs = previous.atMs + ORDER_STEP_MS)
        } else {
            sample
        }
        latest = adjusted
        return adjusted
    }

    companion object {
        const val FALLBACK_SPACING_MS = 270_000L
        private const val MINUTE_MS = 60_000L
        private const val ORDER_STEP_MS = 1_000L
    }
}
