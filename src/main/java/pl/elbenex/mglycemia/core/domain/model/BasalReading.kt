/*
 * Holds the basal rate in units per hour, whether an automatic controller set it (null when the
 * pump does not say), and the instant of that reading.
 */
package pl.elbenex.mglycemia.core.domain.model

import java.time.Instant

data class BasalReading(val rate: Float, val isAutomated: Boolean?, val timestamp: Instant)
