/*
 * Turns a session start time into an age in whole days, and flags when that age is within
 * WARNING_DAYS_BEFORE_END days of the session length.
 */
package pl.elbenex.mglycemia.core.domain

/**
 * Wiek sesji czujnika i ostrzeżenie o zbliżającej się wymianie.
 */
object SensorAge {
    const val DAY_MS: Long = 24L * 60L * 60L * 1000L
    const val MINUTE_MS: Long = 60_000L
    const val INSTINCT_SESSION_DAYS = 90
    const val WARNING_DAYS_BEFORE_END = 3

    fun ageDays(sessionStartMs: Long?, nowMs: Long): Int? {
        val start = sessionStartMs ?: return null
        val millis = nowMs - start
        if (millis < 0) return null
        // Integer division rounds down, so 47 hours gives 1 day.
        return (millis / DAY_MS).toInt()
    }

    /**
     * With 90 session days, age 87 leaves 3 days and warns, ages past the end also warn, and a
     * null age never does.
     */
    fun expiryWarning(ageDays: Int?, sessionDays: Int = INSTINCT_SESSION_DAYS): Boolean =
        ageDays != null && sessionDays - ageDays <= WARNING_DAYS_BEFORE_END
}
