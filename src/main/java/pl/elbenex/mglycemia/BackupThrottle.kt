/*
 * Reports how long the next backup must wait after the last recorded attempt.
 */
package pl.elbenex.mglycemia

/** Atomic throttle for backup triggers. */
class BackupThrottle(private val intervalMs: Long = 5 * 60_000L) {
    private var lastAttempt: Long? = null

    @Synchronized
    fun attempted(now: Long) { lastAttempt = now }

    @Synchronized
    fun delayMs(now: Long): Long = lastAttempt?.let {
        (intervalMs - (now - it)).coerceIn(0, intervalMs)
    } ?: 0L
}
