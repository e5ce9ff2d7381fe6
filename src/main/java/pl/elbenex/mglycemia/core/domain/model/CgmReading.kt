/*
 * Holds one CGM glucose value with its trend arrow, the instant it was measured and, when known,
 * the minutes since the sensor session started.
 */
package pl.elbenex.mglycemia.core.domain.model

import java.time.Instant

data class CgmReading(
    val glucoseMgDl: Int,
    val trendArrow: CgmTrend,
    val timestamp: Instant,
    val sensorSessionMinutes: Int? = null,
)
