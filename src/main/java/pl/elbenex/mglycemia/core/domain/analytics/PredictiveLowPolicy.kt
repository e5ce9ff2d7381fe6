/*
 * Combines a low prediction with alert state to decide whether to post a predictive-low
 * notification, and keeps no state of its own. The caller supplies the elapsed time since the last
 * post.
 */
package pl.elbenex.mglycemia.core.domain.analytics

/**
 * Pure policy: decide whether to post a "Predictive low" notification
 * given current state.
 */
object PredictiveLowPolicy {

    /**
     * @param prediction output of [GlucoseForecast.predictsLow], null when no low is predicted.
     * @param glucoseAlertActive true if the regular threshold alert is already active.
     * @param snoozed true if user muted alerts.
     * @param msSinceLastPost elapsed since last emitted predictive-low
     *   notification (for repeat throttling). Null means never fired.
     * @param repeatIntervalMs minimum gap between consecutive notifications.
     *   A non-positive value disables posting.
     */
    fun shouldPost(
        prediction: GlucoseForecast.LowPrediction?,
        glucoseAlertActive: Boolean,
        snoozed: Boolean,
        msSinceLastPost: Long?,
        repeatIntervalMs: Long
    ): Boolean {
        // Each veto returns false before throttling is considered, so a missing prediction, an
        // active threshold alert or a snooze blocks posting regardless of timing.
        if (prediction == null) return false
        if (glucoseAlertActive) return false
        if (snoozed) return false
        // Niedodatni interwał wyłącza powiadomienie całkowicie.
        if (repeatIntervalMs <= 0) return false
        // Example: with a 600000 ms interval, 599999 ms since the last post returns false and
        // 600000 returns true.
        return msSinceLastPost == null || msSinceLastPost >= repeatIntervalMs
    }
}
