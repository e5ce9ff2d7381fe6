/*
 * Lists the session stages that SensorSession.phase picks from elapsed minutes.
 */
package pl.elbenex.mglycemia.core.domain.model

/** Etap sesji sensora na podstawie jego wieku. */
enum class SensorSessionPhase {
    WARM_UP,
    ACTIVE,
    UNKNOWN
}
