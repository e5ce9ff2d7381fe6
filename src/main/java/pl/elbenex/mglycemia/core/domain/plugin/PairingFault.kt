package pl.elbenex.mglycemia.core.domain.plugin

/**
 * What went wrong on a peripheral-role pairing attempt. `null` means no
 * fault is currently active.
 */
enum class PairingFault {
    /** Hardware doesn't support the peripheral role. */
    PERIPHERAL_UNSUPPORTED,

    /** Advertising could not be started. */
    ADVERTISE_FAILED,

    /** The handshake did not complete in time. */
    HANDSHAKE_TIMEOUT,

    /** Pairing authentication failed. */
    AUTH_FAILED,

    /** The device is bound elsewhere. */
    BOUND_ELSEWHERE,
}
