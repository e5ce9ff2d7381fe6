/*
 * Holds a reservoir's remaining units together with the instant of that reading.
 */
package pl.elbenex.mglycemia.core.domain.model

import java.time.Instant

data class ReservoirReading(val unitsRemaining: Float, val timestamp: Instant)
