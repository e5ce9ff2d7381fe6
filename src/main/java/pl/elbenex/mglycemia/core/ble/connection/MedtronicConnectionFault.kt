package pl.elbenex.mglycemia.core.ble.connection

/** Classified cause of a pairing/connect failure. */
enum class MedtronicConnectionFault {
    /** BLE or GATT-server support missing. */
    PERIPHERAL_UNSUPPORTED,

    /** Advertising failed. */
    ADVERTISE_FAILED,

    /** The pump never completed the handshake in time. */
    HANDSHAKE_TIMEOUT,

    /** Authentication failed. */
    AUTH_FAILED,

    /** Pairing/bonding itself failed. */
    PAIRING_FAILED,

    /** The pump is suspected to be bound elsewhere. */
    BOUND_ELSEWHERE_SUSPECTED,

    /** Pairing did not complete in time. */
    PAIRING_TIMEOUT,
}
