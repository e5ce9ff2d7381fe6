/*
 * Classifies how long ago a follower's newest reading arrived, measured against a per-member
 * threshold in minutes. status turns the age into ONLINE, STALE or OFFLINE, or UNKNOWN for cases
 * it cannot judge, and shouldNotify picks out the statuses that alert. Callers can first pin a
 * threshold to 5..180 minutes with coerceWarningMinutes, because status itself does not clamp.
 */
package pl.elbenex.mglycemia.core.family

/**
 * Pure signal: has a follower's reading stream gone silent?
 *
 * No clock of its own — [nowMs] is always passed in, so [status] is deterministic.
 */
object OfflinePolicy {
    /** Default alert threshold: 30 minutes without a new reading. */
    const val DEFAULT_WARNING_MINUTES: Long = 30

    /** Lowest accepted per-member warning threshold, in minutes. */
    const val MIN_WARNING_MINUTES: Long = 5

    /** Highest accepted per-member warning threshold, in minutes. */
    const val MAX_WARNING_MINUTES: Long = 180

    /**
     * Clamp a requested per-member offline-warning threshold (in minutes) into
     * [MIN_WARNING_MINUTES]..[MAX_WARNING_MINUTES], so an out-of-bounds value is
     * absorbed to the nearest bound instead of rejected.
     */
    fun coerceWarningMinutes(minutes: Long): Long =
        minutes.coerceIn(MIN_WARNING_MINUTES, MAX_WARNING_MINUTES)

    enum class Status { ONLINE, STALE, OFFLINE, UNKNOWN }

    /**
     * @param lastReadingMs timestamp of the newest reading the follower has seen,
     *   or null if the follower has never reported.
     * @param nowMs current clock, injected so callers (and tests) control it.
     * @param warningMinutes the alert threshold for this member.
     *
     * A reading younger than [warningMinutes] is ONLINE, younger than twice that
     * is STALE, anything older is OFFLINE.
     *
     * A null reading or a non-positive [warningMinutes] is UNKNOWN, not OFFLINE:
     * with no reading ever received there is no stall to report.
     */
    fun status(lastReadingMs: Long?, nowMs: Long, warningMinutes: Long = DEFAULT_WARNING_MINUTES): Status {
        if (lastReadingMs == null) return Status.UNKNOWN
        // Example: the default 30 minutes gives 1,800,000 ms.
        val thresholdMs = warningMinutes * 60_000L
        if (thresholdMs <= 0L) return Status.UNKNOWN
        // nowMs and lastReadingMs must share the same epoch and unit for this age to mean
        // anything.
        val ageMs = nowMs - lastReadingMs
        // A clock-skewed "last reading in the future" is not a stall either.
        if (ageMs < 0L) return Status.UNKNOWN
        return when {
            // Bounds are strict: with 30 minutes, an age of 45 minutes is STALE and an age of
            // exactly 60 minutes is OFFLINE.
            ageMs < thresholdMs -> Status.ONLINE
            ageMs < 2 * thresholdMs -> Status.STALE
            else -> Status.OFFLINE
        }
    }

    /** true for OFFLINE and STALE — the statuses that notify (see [status]). */
    fun shouldNotify(status: Status): Boolean = status == Status.OFFLINE || status == Status.STALE
}
