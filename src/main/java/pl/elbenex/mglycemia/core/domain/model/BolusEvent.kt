/*
 * Holds one delivered bolus: its units and the instant it was given.
 */
package pl.elbenex.mglycemia.core.domain.model

import java.time.Instant

data class BolusEvent(val units: Double, val timestamp: Instant)
