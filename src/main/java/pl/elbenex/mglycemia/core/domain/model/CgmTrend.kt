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
    UNKNOWN
}
