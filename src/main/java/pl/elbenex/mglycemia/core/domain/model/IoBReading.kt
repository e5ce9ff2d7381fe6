/*
 * Holds the insulin on board in units together with the instant of that reading.
 */
package pl.elbenex.mglycemia.core.domain.model

import java.time.Instant

data class IoBReading(val iob: Float, val timestamp: Instant)
