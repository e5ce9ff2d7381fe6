/*
 * Holds one fingerstick blood glucose value from a meter and the instant it was taken.
 */
package pl.elbenex.mglycemia.core.domain.model

import java.time.Instant

data class BgmReading(val glucoseMgDl: Int, val timestamp: Instant)
