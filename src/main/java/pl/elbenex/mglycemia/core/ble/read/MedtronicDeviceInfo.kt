package pl.elbenex.mglycemia.core.ble.read

/**
 * Device Information Service snapshot — one field per characteristic.
 */
data class MedtronicDeviceInfo(
    val modelNumber: String,
    val serialNumber: String,
    val hardwareRevision: String,
    val firmwareRevision: String,
    val softwareRevision: String,
    val systemId: String,
)
