package pl.elbenex.mglycemia.core.ble.connection

/**
 * How the phone advertises: [FIRST_PAIR] to be found by a pump that is pairing, [RECONNECT] for
 * the paired pump to come back.
 */
enum class AdvertisingMode {
    FIRST_PAIR,
    RECONNECT,
}
