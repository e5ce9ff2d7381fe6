/*
 * The peripheral over Android's Bluetooth API: a GATT server that hosts the SAKE characteristic
 * and an LE advertiser that advertises the adapter under the local name. Link changes, SAKE writes
 * and subscriptions, and bond changes of the connected pump are passed to the listener given to
 * start.
 */
package pl.elbenex.mglycemia.core.ble.connection

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Lint's permission check is turned off for the whole class, so the Bluetooth connect and
 * advertise permissions must be granted before any Bluetooth call here runs.
 */
@SuppressLint("MissingPermission")
class AndroidMedtronicPeripheral(context: Context) : MedtronicPeripheral {

    private val context: Context = context.applicationContext
    /**
     * This is null when the system service is not a BluetoothManager. Every use goes through a
     * safe call, so without Bluetooth, start opens no server and advertise reports a failure.
     */
    private val bluetooth = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    /**
     * The GATT callbacks and the bond receiver write and read these fields, and they do not run on
     * the caller's thread, so the fields are volatile.
     */
    @Volatile private var listener: PeripheralListener? = null
    @Volatile private var server: BluetoothGattServer? = null
    @Volatile private var peer: BluetoothDevice? = null
    @Volatile private var advertiseCallback: AdvertiseCallback? = null
    private var bondReceiverRegistered = false

    override val isSupported: Boolean
        get() = bluetooth?.adapter != null &&
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    override fun start(mode: AdvertisingMode, localName: String, listener: PeripheralListener) {
        this.listener = listener
        // The server and the bond receiver are set up only once. A later start while the server
        // exists only swaps the listener and restarts advertising.
        if (server == null) {
            // The SAKE service is added to the new server. The result is null when Bluetooth is
            // missing or the server fails to open.
            server = bluetooth?.openGattServer(context, serverCallback)?.also { it.addService(sakeService()) }
            // The receiver is exported because bond broadcasts come from the system's Bluetooth
            // process, not from this app.
            ContextCompat.registerReceiver(
                context, bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED,
            )
            bondReceiverRegistered = true
        }
        advertise(mode, localName)
    }

    override fun advertise(mode: AdvertisingMode, localName: String) {
        // Any running advertisement is stopped first, so advertiseCallback always names the one
        // set in use.
        stopAdvertising()
        val adapter = bluetooth?.adapter
        val advertiser = adapter?.bluetoothLeAdvertiser
        if (advertiser == null) {
            // A missing advertiser is reported through the listener instead of being thrown, for
            // example when the adapter is off.
            listener?.onAdvertiseFailed(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED)
            return
        }
        // The advertised name is the adapter's name.
        adapter.name = localName
        // FIRST_PAIR advertises at low latency and every other mode uses balanced. A timeout of 0
        // means advertising runs until stopAdvertising.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(
                if (mode == AdvertisingMode.FIRST_PAIR) AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
                else AdvertiseSettings.ADVERTISE_MODE_BALANCED,
            )
            .setConnectable(true)
            .setTimeout(0)
            .build()
        // The listener is told the requested mode, not settingsInEffect.
        val callback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                listener?.onAdvertiseStarted(mode)
            }

            override fun onStartFailure(errorCode: Int) {
                listener?.onAdvertiseFailed(errorCode)
            }
        }
        // The callback is stored before advertising starts, so stopAdvertising can cancel it even
        // before onStartSuccess arrives.
        advertiseCallback = callback
        advertiser.startAdvertising(settings, AdvertiseData.Builder().setIncludeDeviceName(true).build(), callback)
    }

    override fun stopAdvertising() {
        // Nothing is advertising, so nothing is done. The field is cleared first, so a second call
        // returns at once.
        val callback = advertiseCallback ?: return
        advertiseCallback = null
        bluetooth?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(callback)
    }

    override fun stop() {
        stopAdvertising()
        // unregisterReceiver throws on a receiver that is not registered, so the flag guards the
        // call.
        if (bondReceiverRegistered) {
            context.unregisterReceiver(bondReceiver)
            bondReceiverRegistered = false
        }
        server?.close()
        server = null
        // With peer cleared, sendSakeNotification returns false and connectedDevice returns null
        // until a pump connects again.
        peer = null
    }

    @Suppress("DEPRECATION")
    override fun sendSakeNotification(payload: ByteArray): Boolean {
        // Returns false when there is no peer, no server or no SAKE characteristic. Otherwise it
        // returns the platform's answer to the notification request. The false argument asks for a
        // notification, not an indication.
        val device = peer ?: return false
        val gattServer = server ?: return false
        val characteristic = gattServer.getService(SakeGatt.SERVICE)?.getCharacteristic(SakeGatt.CHARACTERISTIC) ?: return false
        // The payload is written into the server's shared characteristic object before notifying.
        characteristic.value = payload
        return gattServer.notifyCharacteristicChanged(device, characteristic, false)
    }

    override fun dropPeerLink() {
        // The peer is only disconnected here. onConnectionStateChange later clears peer and calls
        // onPumpDisconnected.
        peer?.let { server?.cancelConnection(it) }
    }

    override fun connectedDevice(): BluetoothDevice? = peer

    /** BluetoothDevice.removeBond is hidden from the SDK, so it is called by name. */
    override fun removeBond(address: String): Boolean {
        // The device is looked up by address, so a bond can be removed for a device that is not
        // the peer. A failed reflective call gives false.
        val device = bluetooth?.adapter?.getRemoteDevice(address) ?: return false
        return try {
            device.javaClass.getMethod("removeBond").invoke(device) as Boolean
        } catch (_: ReflectiveOperationException) {
            false
        }
    }

    private fun sakeService() = BluetoothGattService(SakeGatt.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        // The characteristic takes writes and notifications but cannot be read. Its CCCD is where
        // the pump turns notifications on or off.
        addCharacteristic(
            BluetoothGattCharacteristic(
                SakeGatt.CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            ).apply {
                addDescriptor(
                    BluetoothGattDescriptor(
                        CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                    ),
                )
            },
        )
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Any device that connects becomes the peer, replacing the one before. The bonded
                // flag tells the listener whether a pairing already exists.
                peer = device
                listener?.onPumpConnected(device.address, device.bondState == BluetoothDevice.BOND_BONDED)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && device.address == peer?.address) {
                peer = null
                listener?.onPumpDisconnected(status)
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // Success is answered before the value is handled, with no payload. Only writes to the
            // SAKE characteristic reach the listener.
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            if (characteristic.uuid == SakeGatt.CHARACTERISTIC) listener?.onSakeWrite(value)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            // Only the SAKE characteristic's CCCD matters here. Any value other than the disable
            // value, including an indication request, counts as a subscription.
            if (descriptor.uuid != CCCD || descriptor.characteristic.uuid != SakeGatt.CHARACTERISTIC) return
            if (value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                listener?.onSakeUnsubscribed()
            } else {
                listener?.onSakeSubscribed()
            }
        }
    }

    private val bondReceiver = object : BroadcastReceiver() {
        @Suppress("DEPRECATION")
        override fun onReceive(context: Context, intent: Intent) {
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            // Broadcasts for other devices are dropped. With no peer, every broadcast is dropped.
            if (device == null || device.address != peer?.address) return
            // A missing bond state becomes BluetoothDevice.ERROR and a missing reason becomes 0.
            listener?.onBondStateChanged(
                intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR),
                intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR),
                intent.getIntExtra(EXTRA_BOND_REASON, 0),
            )
        }
    }

    /**
     * The CCCD UUID is the standard 16-bit 0x2902 UUID on the Bluetooth base UUID.
     */
    companion object {
        /** Client Characteristic Configuration descriptor. */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // BluetoothDevice.EXTRA_REASON is hidden from the SDK.
        private const val EXTRA_BOND_REASON = "android.bluetooth.device.extra.REASON"
    }
}
