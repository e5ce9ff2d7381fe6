/*
 * Enumerates three sensor phase states: INITIALIZING, UPDATING and UNKNOWN.
 */
package pl.elbenex.mglycemia.core.domain.model

enum class SensorPhase {
    INITIALIZING,
    UPDATING,
    UNKNOWN
}
