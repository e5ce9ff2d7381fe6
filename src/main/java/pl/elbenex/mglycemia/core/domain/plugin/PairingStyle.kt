package pl.elbenex.mglycemia.core.domain.plugin

/**
 * How a plugin expects the BLE pairing handshake to be initiated.
 *
 * `CENTRAL_SCAN` (default): this side acts as central and scans the
 * peripheral's GATT table after connect.
 *
 * `ADVERTISE_AND_WAIT`: this side advertises and waits for the remote
 * central to initiate pairing.
 */
enum class PairingStyle {
    /**
     * Declaration order matters if anything relies on ordinal; CENTRAL_SCAN must stay the default
     * in PairingProfile.
     */
    CENTRAL_SCAN,
    ADVERTISE_AND_WAIT,
}
