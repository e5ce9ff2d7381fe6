/*
 * Callbacks through which the peripheral reports advertising results, pump link changes, and Sake
 * writes and subscription changes; only the bond-state and diagnostic callbacks are optional to
 * implement.
 */
package pl.elbenex.mglycemia.core.ble.connection

/** Events the peripheral reports back to the state machine. */
interface PeripheralListener {
    fun onAdvertiseStarted(mode: AdvertisingMode)
    fun onAdvertiseFailed(errorCode: Int)
    fun onPumpConnected(address: String, bondedAtLinkUp: Boolean)
    fun onPumpDisconnected(status: Int)
    fun onSakeWrite(value: ByteArray)
    fun onSakeSubscribed()
    fun onSakeUnsubscribed()

    /** Bond-state change of the peer. No-op by default. */
    fun onBondStateChanged(state: Int, previousState: Int, reason: Int) {}

    /** Peripheral-layer diagnostic line. No-op by default. */
    fun onDiagnostic(line: String) {}
}
