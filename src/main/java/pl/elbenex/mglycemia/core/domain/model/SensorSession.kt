/*
 * Derives session facts from the minutes elapsed since sensor start: the phase, the warm-up
 * minutes left, and whether a life limit has passed. All three treat a null or negative offset as
 * no data and share the 120-minute warm-up threshold.
 */
package pl.elbenex.mglycemia.core.domain.model

object SensorSession {
    const val WARMUP_MINUTES: Int = 120

    /**
     * @param pumpReportsWarmup jeśli true, faza warm-up niezależnie od offsetu zegara.
     */
    fun phase(offsetMinutes: Int?, pumpReportsWarmup: Boolean = false): SensorSessionPhase =
        when {
            // The pump's warm-up flag wins even when the offset is null or past 120.
            pumpReportsWarmup -> SensorSessionPhase.WARM_UP
            offsetMinutes == null || offsetMinutes < 0 -> SensorSessionPhase.UNKNOWN
            offsetMinutes < WARMUP_MINUTES -> SensorSessionPhase.WARM_UP
            else -> SensorSessionPhase.ACTIVE
        }

    /**
     * Ile minut zostało do końca warm-up lub [null], gdy nie ma danych albo sensor jest już aktywny.
     */
    fun remainingWarmupMinutes(offsetMinutes: Int?): Int? {
        val elapsed = offsetMinutes ?: return null
        // At 90 minutes this returns 30; from 120 on it returns null, matching ACTIVE.
        if (elapsed < 0 || elapsed >= WARMUP_MINUTES) return null
        return WARMUP_MINUTES - elapsed
    }

    fun lifeLimitExceeded(offsetMinutes: Int?, limitHours: Double): Boolean {
        val elapsed = offsetMinutes ?: return false
        // Infinite or non-positive limits give false; a 168-hour limit is exceeded from minute
        // 10081.
        if (elapsed < 0 || limitHours.isInfinite() || limitHours <= 0) return false
        return elapsed > limitHours * 60
    }
}
