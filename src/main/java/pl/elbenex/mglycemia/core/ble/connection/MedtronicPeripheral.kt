/*
 * Defines the peripheral the connection code drives: start opens the GATT server, registers a
 * listener and begins advertising. advertise and stopAdvertising toggle advertising alone, while
 * stop tears both down. Optional hooks default to no-op or null.
 */
package pl.elbenex.mglycemia.core.ble.connection

import android.bluetooth.BluetoothDevice

/** Abstraction over the GATT-server + advertiser. */
interface MedtronicPeripheral {
    val isSupported: Boolean

    /** Advertising with a low-power hint; the default ignores [lowPower]. */
    fun advertise(mode: AdvertisingMode, localName: String, lowPower: Boolean) = advertise(mode, localName)

    /**
     * Implementations must provide this two-argument form; the three-argument overload forwards to
     * it unless overridden.
     */
    fun advertise(mode: AdvertisingMode, localName: String)
    fun stopAdvertising()

    /** Stop advertising AND close the GATT server. */
    fun stop()

    /** Open the GATT server + register [listener] + begin advertising with [mode]/[localName]. */
    fun start(mode: AdvertisingMode, localName: String, listener: PeripheralListener)

    fun sendSakeNotification(payload: ByteArray): Boolean

    /** App-controlled drop of the physical link to the peer. No-op by default. */
    fun dropPeerLink() {}

    /** The BluetoothDevice that is currently connected (the pump), if known. Default `null`. */
    fun connectedDevice(): BluetoothDevice? = null

    /** Remove the system bond for [address]. */
    fun removeBond(address: String): Boolean
}
