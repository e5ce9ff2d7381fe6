/*
 * GATT client on the pump that connected to this phone. On first use, and whenever the pump's
 * device changes, it connects to that device and discovers its services. Each operation is then
 * started on the serial worker and the caller waits for its callback; one operation runs at a
 * time. Notifications and indications go to the handler subscribed for their characteristic.
 */
package pl.elbenex.mglycemia.core.ble.connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import pl.elbenex.mglycemia.core.ble.read.MedtronicGattLink
import pl.elbenex.mglycemia.core.ble.read.MedtronicReadException

/**
 * Calls reach the Bluetooth stack without a permission check here, so callers must already hold
 * the connect permission; the suppressed deprecations cover the value fields of characteristics
 * and descriptors.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION")
class AndroidMedtronicGattLink(
    private val context: Context,
    private val device: () -> BluetoothDevice?,
    private val worker: SerialWorker,
) : MedtronicGattLink {

    /**
     * call holds this for its whole run, so a second caller waits until the first operation's
     * callback or timeout, and pending only ever needs one future.
     */
    private val lock = Any()
    /**
     * Set only once services are discovered and cleared on disconnect; GATT callbacks write it
     * from their own thread.
     */
    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Future of the operation in flight; every result callback completes it through finish.
     */
    @Volatile private var pending: CompletableFuture<ByteArray>? = null
    /**
     * One handler per characteristic UUID for incoming notifications and indications.
     */
    private val handlers = ConcurrentHashMap<UUID, (ByteArray) -> Unit>()

    /**
     * Yields the bytes from onCharacteristicRead, or an empty array when the callback carried
     * none.
     */
    override fun read(characteristic: UUID): ByteArray =
        call("read $characteristic") { g -> g.readCharacteristic(find(g, characteristic)) }

    override fun write(characteristic: UUID, value: ByteArray) {
        call("write $characteristic") { g ->
            val c = find(g, characteristic)
            c.value = value
            // Write with response, so onCharacteristicWrite arrives and ends the wait; the empty
            // result is dropped.
            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            g.writeCharacteristic(c)
        }
    }

    override fun subscribe(characteristic: UUID, onPdu: (ByteArray) -> Unit) {
        // Stored before the descriptor write, so a value pushed as soon as the pump enables it
        // still finds its handler.
        handlers[characteristic] = onPdu
        configure(characteristic, enable = true)
    }

    override fun unsubscribe(characteristic: UUID) {
        // Only a characteristic that had a handler gets its descriptor written, so a repeated
        // unsubscribe does no GATT work.
        if (handlers.remove(characteristic) != null) configure(characteristic, enable = false)
    }

    override fun cancelAllSubscriptions() {
        // Keys are copied first because each unsubscribe removes its own entry.
        handlers.keys.toList().forEach { unsubscribe(it) }
    }

    /** Turns notifications (or indications, where the characteristic has them) on or off. */
    private fun configure(characteristic: UUID, enable: Boolean) {
        call("subscribe $characteristic") { g ->
            val c = find(g, characteristic)
            val cccd = c.getDescriptor(AndroidMedtronicPeripheral.CCCD)
                ?: throw MedtronicReadException("No CCCD on $characteristic")
            // A characteristic with both indicate and notify properties gets indications, since
            // that check comes first.
            cccd.value = when {
                !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                c.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 ->
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }
            // Both steps must return true; if the local enable fails the descriptor write is
            // skipped and call reports the operation as refused, otherwise onDescriptorWrite ends
            // the wait.
            g.setCharacteristicNotification(c, enable) && g.writeDescriptor(cccd)
        }
    }

    /**
     * Searches every discovered service and takes the first that holds the UUID.
     */
    private fun find(g: BluetoothGatt, uuid: UUID): BluetoothGattCharacteristic =
        g.services.firstNotNullOfOrNull { it.getCharacteristic(uuid) }
            ?: throw MedtronicReadException("Characteristic $uuid not found on the pump")

    /** Runs [op] on the worker and waits for its callback's value. */
    private fun call(what: String, op: (BluetoothGatt) -> Boolean): ByteArray = synchronized(lock) {
        // The device is asked for on every call, so a pump showing up under another address, or a
        // dropped link leaving gatt null, leads to a fresh connect.
        val target = device() ?: throw MedtronicReadException("No pump connected")
        if (gatt?.device?.address != target.address) connect(target)
        // Covers a disconnect that cleared gatt after discovery finished.
        val g = gatt ?: throw MedtronicReadException("GATT link to the pump is down")
        // A false from op means the stack would not start the operation, so the future fails at
        // once instead of waiting out the timeout.
        await(what) { future ->
            if (!op(g)) future.completeExceptionally(MedtronicReadException("$what was refused"))
        }
    }

    private fun connect(target: BluetoothDevice) {
        gatt?.close()
        gatt = null
        await("connect ${target.address}") {
            // The returned client is not kept; gatt is set only by onServicesDiscovered, so
            // connect's wait ends after discovery, not on connection.
            target.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
        }
    }

    private fun await(what: String, start: (CompletableFuture<ByteArray>) -> Unit): ByteArray {
        val future = CompletableFuture<ByteArray>()
        // Replaced before the operation starts on the worker, so its callback finds this future.
        pending = future
        worker.post {
            try {
                start(future)
            } catch (e: Exception) {
                future.completeExceptionally(e)
            }
        }
        return try {
            // Each wait is capped at ten seconds, so a call that must connect first can take about
            // twenty: ten for connect and discovery, ten for the operation.
            future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)
        } catch (_: TimeoutException) {
            throw MedtronicReadException("$what timed out")
        } catch (e: ExecutionException) {
            // Callers get the exception raised on the worker or by a callback rather than the
            // wrapper.
            throw e.cause ?: e
        }
    }

    private fun finish(status: Int, value: ByteArray?) {
        // A callback with no operation waiting is dropped.
        val future = pending ?: return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            future.complete(value ?: ByteArray(0))
        } else {
            future.completeExceptionally(MedtronicReadException("GATT status $status"))
        }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close()
                // Cleared only when it is the current link, so a late disconnect of a replaced
                // client leaves the new one in place; the waiting operation fails now rather than
                // timing out.
                if (gatt === g) gatt = null
                pending?.completeExceptionally(MedtronicReadException("GATT link to the pump lost ($status)"))
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // On failure the client is closed and gatt stays null, so the next call tries to
            // connect again.
            if (status == BluetoothGatt.GATT_SUCCESS) gatt = g else g.close()
            finish(status, null)
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            finish(status, value)

        // The older callback form carries the value on the characteristic instead of passing it.
        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            finish(status, c.value)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            finish(status, null)

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            finish(status, null)

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            // Values for a characteristic with no handler are dropped.
            handlers[c.uuid]?.invoke(value)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            handlers[c.uuid]?.invoke(c.value)
        }
    }

    private companion object {
        /**
         * Limit in seconds for each await.
         */
        const val TIMEOUT_SECONDS = 10L
    }
}
