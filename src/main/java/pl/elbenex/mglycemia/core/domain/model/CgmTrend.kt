/*
 * CGM trend arrow, from rising fast to falling fast; UNKNOWN when the sensor gives none.
 */
package pl.elbenex.mglycemia.core.domain.model

enum class CgmTrend {
    DOUBLE_UP,
    SINGLE_UP,
    FORTY_FIVE_UP,
    FLAT,
    FORTY_FIVE_DOWN,
    SINGLE_DOWN,
    DOUBLE_DOWN,
    UNKNOWN;

    companion object {
        /** Arrow for a rate of change in mg/dL per minute; a rate that is not finite has none. */
        fun fromRate(perMinute: Double): CgmTrend = when {
            !perMinute.isFinite() -> UNKNOWN
            // Rising bounds are inclusive and falling bounds are strict, so +1.0 maps to
            // FORTY_FIVE_UP and -1.0 maps to FORTY_FIVE_DOWN.
            perMinute >= 3.0 -> DOUBLE_UP
            perMinute >= 2.0 -> SINGLE_UP
            perMinute >= 1.0 -> FORTY_FIVE_UP
            perMinute > -1.0 -> FLAT
            perMinute > -2.0 -> FORTY_FIVE_DOWN
            perMinute > -3.0 -> SINGLE_DOWN
            else -> DOUBLE_DOWN
        }
    }
}
