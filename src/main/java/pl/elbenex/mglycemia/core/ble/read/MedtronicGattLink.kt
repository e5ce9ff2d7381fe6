package pl.elbenex.mglycemia.core.ble.read

import java.util.UUID

/**
 * Abstraction over a GATT link.
 *
 * The flow uses per-characteristic subscriptions — the caller picks which
 * UUID to listen on.
 */
interface MedtronicGattLink {

    /**
     * Subscribe to notifications on [characteristic]. Each incoming PDU
     * invokes [onPdu] with the raw bytes of that PDU.
     */
    fun subscribe(characteristic: UUID, onPdu: (ByteArray) -> Unit)

    /**
     * Read the current value of [characteristic] from the pump.
     */
    fun read(characteristic: UUID): ByteArray

    /** Write [value] to [characteristic] on the pump. */
    fun write(characteristic: UUID, value: ByteArray)

    /** Drop the subscription for [characteristic], if any. */
    fun unsubscribe(characteristic: UUID)

    /** Drop every active subscription. */
    fun cancelAllSubscriptions()
}
