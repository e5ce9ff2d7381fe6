/*
 * Enumerates the sensor models the app distinguishes, with UNSET kept as its own value.
 */
package pl.elbenex.mglycemia.core.domain.model

enum class SensorModel {
    UNSET,
    GUARDIAN4,
    SIMPLERA_SYNC,
    INSTINCT
}
