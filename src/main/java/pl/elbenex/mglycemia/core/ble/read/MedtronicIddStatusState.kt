/*
 * Holds one status snapshot from the pump: therapy and operational state, reservoir, sensor
 * messaging and the pump model.
 */
package pl.elbenex.mglycemia.core.ble.read

/**
 * Being a data class, equality compares all seven fields.
 */
data class MedtronicIddStatusState(
    val therapyControlState: TherapyControlState,
    val operationalState: OperationalState,
    val reservoirAttached: Boolean,
    val reservoirRemainingIu: Double,
    val sensorMessageState: SensorMessageState,
    val sensorConnectivityFlags: Int,
    val model: MedtronicPumpModel,
)
