/*
 * Chooses the delay before the next poll. In the background it aims at the expected time of the
 * next CGM sample: the last sample time plus whole cycles plus a 15000 ms grace period.
 */
package pl.elbenex.mglycemia

object BatteryOptimizationCadence {
    const val SAMPLE_GRACE_MS = 15_000L
    private const val MIN_SLEEP_MS = 20_000L

    fun computePollDelayMs(
        isUiActive: Boolean,
        lastCgmTimestampMs: Long,
        nowMs: Long,
        cgmCycleMs: Long = 300_000L,
        foregroundPollMs: Long = 15_000L,
        backgroundPollMs: Long = 25_000L
    ): Long {
        if (isUiActive) {
            return foregroundPollMs
        }

        if (lastCgmTimestampMs <= 0L || nowMs < lastCgmTimestampMs) {
            return backgroundPollMs
        }

        val elapsed = nowMs - lastCgmTimestampMs
        val graceElapsed = elapsed - SAMPLE_GRACE_MS
        // In the first 15000 ms, graceElapsed is negative and floors to -1, so the index is
        // clamped to 1.
        val nextCycleIndex = (Math.floorDiv(graceElapsed, cgmCycleMs) + 1).coerceAtLeast(1)
        val nextTheoreticalSampleAt = lastCgmTimestampMs + (nextCycleIndex * cgmCycleMs) + SAMPLE_GRACE_MS
        val delayToNextSample = nextTheoreticalSampleAt - nowMs

        val catchupWindowEnd = cgmCycleMs + SAMPLE_GRACE_MS
        when {
            // Example with the defaults: at 100000 ms elapsed, the next sample is due at 315000,
            // so the wait is 215000. At 300000 elapsed, the 15000 ms wait is under MIN_SLEEP_MS,
            // so the background interval is used instead.
            elapsed < catchupWindowEnd -> {
                return if (delayToNextSample > MIN_SLEEP_MS) {
                    delayToNextSample.coerceAtMost(catchupWindowEnd)
                } else {
                    backgroundPollMs
                }
            }

            // The sample is up to one cycle overdue, so polling runs at the steady background
            // rate.
            elapsed < (2 * cgmCycleMs + SAMPLE_GRACE_MS) -> {
                return backgroundPollMs
            }
        }

        // coerceIn throws if backgroundPollMs is greater than cgmCycleMs.
        return delayToNextSample.coerceIn(backgroundPollMs, cgmCycleMs)
    }
}
