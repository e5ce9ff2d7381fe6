/*
 * Decides whether to remind the user that the sensor history has stopped growing. shouldWarn
 * measures the time since the last growth against a threshold in hours. shouldNotifyToday tells
 * whether a reminder was already recorded for the given epoch day. Both take time as arguments
 * instead of reading a clock, so they are deterministic and easy to test.
 */
package pl.elbenex.mglycemia.core.domain

/**
 * Polityka przypomnienia o zaległym zaciągnięciu historii czujnika.
 *
 * Czyste funkcje czasu, bez zależności od Androida.
 */
object HistorySyncPolicy {

    /** Domyślna liczba godzin bez przyrostu historii, po której należy ostrzec. */
    const val DEFAULT_STALE_HOURS = 24

    /**
     * Czy wysłać przypomnienie: historia istnieje, znacznik ostatniego przyrostu
     * jest znany, a od tego przyrostu minęło co najmniej [thresholdHours] godzin.
     */
    fun shouldWarn(
        lastGrowthMs: Long?,
        nowMs: Long,
        hasHistory: Boolean,
        thresholdHours: Int = DEFAULT_STALE_HOURS,
    ): Boolean {
        if (!hasHistory) return false
        val growth = lastGrowthMs ?: return false
        // A zero or negative timestamp counts as unknown, and a non-positive threshold turns
        // warnings off.
        if (growth <= 0L || thresholdHours <= 0) return false
        val elapsedMs = nowMs - growth
        // The difference is in milliseconds, and a last growth later than nowMs never warns.
        if (elapsedMs < 0L) return false
        // With the default 24 hours the limit is 86,400,000 ms, so exactly 24 hours after growth
        // already warns.
        return elapsedMs >= thresholdHours * 3_600_000L
    }

    /**
     * Czy przypomnienia nie było tego dnia albo nie było go jeszcze wcale.
     */
    fun shouldNotifyToday(lastNoticeEpochDay: Int?, todayEpochDay: Int): Boolean =
        lastNoticeEpochDay == null || lastNoticeEpochDay != todayEpochDay
}
