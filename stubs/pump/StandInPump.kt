/*
 * STAND-IN for the insulin pump with its CGM, a device these machines lack. It plays the pump's
 * side of the Bluetooth link through Robolectric's Bluetooth shadows. When the phone advertises
 * under its local name, a pump in range connects to the phone's GATT server, subscribes to the
 * handshake characteristic and runs the handshake stand-in of SakeSession.kt over it. The phone
 * then reads the pump as a GATT client, and the pump answers from the values it holds: Device
 * Information, Battery, CGM (the last measurement through the CGM Record Access Control Point)
 * and Insulin Delivery (IDD Status, the IDD Status Reader Control Point, and history records
 * through the IDD Record Access Control Point). A run sets those values, adds history records,
 * or makes the pump answer the handshake wrongly, refuse the bond, hold the handshake, or drop
 * the link.
 *
 * A run registers the two shadows below (@Config(shadows = [PumpAirGattServer::class,
 * PumpAirAdvertiser::class])), grants BLUETOOTH_CONNECT and BLUETOOTH_ADVERTISE, turns on the
 * FEATURE_BLUETOOTH_LE system feature, and switches a pump on with StandInPump(...).switchOn().
 */
package stubs.pump

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.Intent
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.pow
import kotlin.math.roundToInt
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser
import pl.elbenex.mglycemia.core.ble.connection.SakeGatt

class StandInPump(
    val address: String = "00:11:22:33:44:55",
    val model: String = "MMT-1886",
    val serial: String = "NG1234567H",
    val firmware: String = "7.4.0",
) {
    @Volatile var iobUnits = 1.25
    @Volatile var basalUnitsPerHour = 0.85
    /** Basal delivered by the closed loop (delivery context "artificial pancreas controller"). */
    @Volatile var basalAutomated = true
    @Volatile var reservoirUnits = 123.4
    @Volatile var batteryPercent = 87

    /** Answers the phone's handshake challenge with other bytes. */
    @Volatile var wrongHandshake = false

    /** Refuses the bond while pairing: the system reports BONDING then NONE. */
    @Volatile var refuseBond = false

    /** After subscribing, waits for [releaseHandshake], like a pump waiting for the user to confirm. */
    @Volatile var holdHandshake = false

    /** In pairing mode the pump joins any phone advertising a "Mobile" name; once paired, only that one. */
    @Volatile var pairingMode = true

    /** The phone name this pump is paired with. */
    @Volatile var phoneName: String? = null
        private set

    /** Start of the CGM sensor session; a measurement's time offset counts from it. */
    @Volatile var sessionStart: Instant = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(3, ChronoUnit.DAYS)
    @Volatile private var measuredAt = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(5, ChronoUnit.MINUTES)
    @Volatile private var glucoseMgDl: Int? = 112
    @Volatile private var trendMgDlPerMin: Double? = 2.5

    /** Sequence number the next history record gets. */
    @Volatile var nextSequence = 1
    private val history = CopyOnWriteArrayList<ByteArray>()

    val device: BluetoothDevice =
        (context().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(address)
    private val shadowDevice: ShadowBluetoothDevice = Shadow.extract(device)

    @Volatile private var server: PumpAirGattServer? = null
    @Volatile private var joinedName: String? = null
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var phone: BluetoothGattCallback? = null

    /** True while the pump is linked to the phone. */
    val isLinked: Boolean get() = server != null

    /** A new CGM measurement, timed now (and at least a minute after the last); null: no glucose value. */
    fun measure(mgDl: Int?, trendPerMinute: Double? = null) {
        val now = Instant.now().truncatedTo(ChronoUnit.MINUTES)
        measuredAt = maxOf(now, measuredAt.plus(1, ChronoUnit.MINUTES))
        glucoseMgDl = mgDl
        trendMgDlPerMin = trendPerMinute
    }

    /** Adds a history record of [typeId] with its event [data]; returns its sequence number. */
    fun addHistory(typeId: Int, data: ByteArray = ByteArray(0)): Int {
        val seq = nextSequence++
        history += le(typeId, 2) + le(seq, 4) + le(0, 2) + data
        return seq
    }

    fun switchOn() = apply {
        shadowDevice.setGattConnectionInterceptor { g -> onGattConnect(g) }
        air += this
    }

    fun switchOff() {
        air -= this
        dropLink()
    }

    /** The pump ends the link (it stays in range and comes back when the phone advertises). */
    fun dropLink() {
        val s = server ?: return
        onLinkDropped(s)
        s.notifyDisconnection(device)
    }

    /** Writes the handshake's opening message, as a held pump does once the user confirms. */
    fun releaseHandshake() {
        val s = server ?: return
        s.notifyOnCharacteristicWriteRequest(device, 2, s.sake(), false, true, 0, byteArrayOf(1))
    }

    /** The phone advertises [name] with its GATT server [s]; returns whether this pump joins. */
    internal fun onAdvertisement(name: String, s: PumpAirGattServer): Boolean {
        val wanted = if (pairingMode) name.startsWith("Mobile ") else name == phoneName
        if (server != null || !wanted) return false
        server = s
        joinedName = name
        s.notifyConnection(device)
        if (pairingMode && refuseBond) {
            bondChanged(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE)
            return true
        }
        val cccd = s.sake().getDescriptor(CCCD)
        s.gattServerCallback.onDescriptorWriteRequest(device, 1, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        if (!holdHandshake) releaseHandshake()
        return true
    }

    /** The phone notified [value] on the handshake characteristic: echo the challenge back. */
    internal fun onPhoneNotification(s: PumpAirGattServer, uuid: UUID, value: ByteArray) {
        if (uuid != SakeGatt.CHARACTERISTIC || s !== server) return
        val answer = if (wrongHandshake) ByteArray(value.size) { (value[it].toInt() xor 0xFF).toByte() } else value
        if (!wrongHandshake && pairingMode) {
            pairingMode = false
            phoneName = joinedName
            shadowDevice.setCreatedBond(true)
            shadowDevice.setBondState(BluetoothDevice.BOND_BONDED)
        }
        s.notifyOnCharacteristicWriteRequest(device, 3, s.sake(), false, true, 0, answer)
    }

    /** The phone ended the link or closed its server: the GATT client link goes down with it. */
    internal fun onLinkDropped(s: PumpAirGattServer) {
        if (server !== s) return
        server = null
        val g = gatt ?: return
        gatt = null
        phone?.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED)
    }

    private fun bondChanged(previous: Int, state: Int) = context().sendBroadcast(
        Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state),
    )

    // --- The pump as a GATT server, read by the phone ---

    private val cgmMeasurement = characteristic(CGM_MEASUREMENT, NOTIFY)
    private val cgmRacp = characteristic(CGM_RACP, WRITE or INDICATE)
    private val statusReader = characteristic(IDD_STATUS_READER_CP, WRITE or INDICATE)
    private val iddRacp = characteristic(IDD_RACP, WRITE or INDICATE)
    private val historyData = characteristic(IDD_HISTORY_DATA, NOTIFY)

    private val services = listOf(
        service(0x180A, Live(sig(0x2A24)) { model.toByteArray() }, Live(sig(0x2A25)) { serial.toByteArray() },
            Live(sig(0x2A26)) { firmware.toByteArray() }, Live(sig(0x2A27)) { "1.0".toByteArray() },
            Live(sig(0x2A28)) { "1.0".toByteArray() }, Live(sig(0x2A23)) { address.replace(":", "").toByteArray() }),
        service(0x180F, Live(sig(0x2A19)) { byteArrayOf(batteryPercent.toByte()) }),
        service(0x181F, cgmMeasurement, cgmRacp, Live(sig(0x2AAA)) { sessionStartTime() }),
        service(0x183A, Live(sig(0x2B21)) { iddStatus() }, Live(sig(0x2B23)) { ByteArray(8) }, statusReader, iddRacp, historyData),
    )

    private fun onGattConnect(g: BluetoothGatt) {
        val sg: ShadowBluetoothGatt = Shadow.extract(g)
        services.forEach { s -> sg.addDiscoverableService(s); s.characteristics.forEach(sg::allowCharacteristicNotification) }
        val phoneSide = sg.gattCallback
        phone = phoneSide
        gatt = g
        sg.setGattCallback(Answering(phoneSide))
        g.connect()
    }

    /** Passes the GATT client's callbacks on to the phone and answers its control point writes. */
    private inner class Answering(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = app.onConnectionStateChange(g, status, newState)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            app.onCharacteristicRead(g, c, value, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION") val command = c.value
            app.onCharacteristicWrite(g, c, status)
            when (c.uuid) {
                CGM_RACP -> {
                    app.onCharacteristicChanged(g, cgmMeasurement, measurement())
                    app.onCharacteristicChanged(g, cgmRacp, byteArrayOf(0x06, 0x00, 0x01, 0x01))
                }
                IDD_STATUS_READER_CP -> app.onCharacteristicChanged(g, statusReader, statusReaderAnswer(u16(command, 0)))
                IDD_RACP -> {
                    val from = (u16(command, 3).toLong() or (u16(command, 5).toLong() shl 16))
                    val records = history.filter { (u16(it, 2).toLong() or (u16(it, 4).toLong() shl 16)) >= from }
                    records.forEach { body -> body.toList().chunked(20).forEach { app.onCharacteristicChanged(g, historyData, it.toByteArray()) } }
                    val code = if (records.isEmpty()) 0x5A else 0xF0
                    app.onCharacteristicChanged(g, iddRacp, byteArrayOf(0x0F, 0x0F, 0x33, code.toByte()))
                }
            }
        }
    }

    /** CGM Measurement: size, flags (bit 0: trend present), SFLOAT glucose, time offset, trend. */
    private fun measurement(): ByteArray {
        val minutes = ChronoUnit.MINUTES.between(sessionStart, measuredAt).toInt()
        val trend = trendMgDlPerMin
        val body = byteArrayOf(if (trend != null) 0x01 else 0x00) +
            le(glucoseMgDl?.let { sfloat(it.toDouble(), 0) } ?: 0x07FF, 2) + le(minutes, 2) +
            (trend?.let { le(sfloat(it, -1), 2) } ?: ByteArray(0))
        return byteArrayOf((body.size + 1).toByte()) + body
    }

    /** CGM Session Start Time in UTC: date time, time zone 0, DST offset 0. */
    private fun sessionStartTime(): ByteArray {
        val t = sessionStart.atOffset(ZoneOffset.UTC)
        return le(t.year, 2) + byteArrayOf(t.monthValue.toByte(), t.dayOfMonth.toByte(), t.hour.toByte(), t.minute.toByte(), t.second.toByte(), 0, 0)
    }

    /** IDD Status: therapy running, pump ready, reservoir, reservoir attached, no sensor message. */
    private fun iddStatus(): ByteArray = byteArrayOf(0x55, 0x96.toByte()) + medFloat(reservoirUnits) + byteArrayOf(0x01, 0x00, 0x00)

    private fun statusReaderAnswer(opCode: Int): ByteArray = when (opCode) {
        0x03F3 -> le(0x03FC, 2) + byteArrayOf(0x00) + medFloat(iobUnits)
        0x0365 -> le(0x036A, 2) + byteArrayOf(0x04, 0x01) + medFloat(basalUnitsPerHour) +
            byteArrayOf(if (basalAutomated) 0x55 else 0x33)
        else -> le(0x0F55, 2)
    }

    /** A characteristic whose value is read from the pump at the time of each read. */
    private class Live(uuid: UUID, private val read: () -> ByteArray) :
        BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ) {
        @Deprecated("Deprecated in Java")
        override fun getValue(): ByteArray = read()
    }

    companion object {
        /** The pumps switched on, in range of the phone. */
        internal val air = CopyOnWriteArrayList<StandInPump>()

        /** The phone's GATT server that hosts the handshake characteristic, while it is open. */
        @Volatile internal var phoneServer: PumpAirGattServer? = null

        /** Switches off every pump (a run starts with none in range). */
        fun reset() {
            air.toList().forEach { it.switchOff() }
            phoneServer = null
        }

        /** IEEE 11073 FLOAT with two decimals, little-endian. */
        fun medFloat(value: Double): ByteArray = le((value * 100).roundToInt() and 0xFFFFFF, 3) + byteArrayOf(-2)

        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val CGM_MEASUREMENT = sig(0x2AA7)
        private val CGM_RACP = sig(0x2A52)
        private val IDD_STATUS_READER_CP = sig(0x2B24)
        private val IDD_RACP = sig(0x2B27)
        private val IDD_HISTORY_DATA = sig(0x2B28)
        private const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        private const val INDICATE = BluetoothGattCharacteristic.PROPERTY_INDICATE

        private fun context(): Context = RuntimeEnvironment.getApplication()

        private fun sig(uuid16: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(uuid16))

        private fun characteristic(uuid: UUID, properties: Int) = BluetoothGattCharacteristic(
            uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).apply { addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE)) }

        private fun service(uuid16: Int, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(sig(uuid16), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { characteristics.forEach(::addCharacteristic) }

        /** IEEE 11073 SFLOAT: 4-bit exponent over a 12-bit mantissa. */
        private fun sfloat(value: Double, exponent: Int): Int =
            ((exponent and 0x0F) shl 12) or ((value / 10.0.pow(exponent)).roundToInt() and 0x0FFF)

        private fun le(value: Int, bytes: Int) = ByteArray(bytes) { (value shr (8 * it)).toByte() }

        private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)
    }
}

/** The phone's GATT server as the pump in range sees it: it learns of the server and its notifications. */
@Implements(BluetoothGattServer::class)
class PumpAirGattServer : ShadowBluetoothGattServer() {

    internal fun sake(): BluetoothGattCharacteristic = getService(SakeGatt.SERVICE).getCharacteristic(SakeGatt.CHARACTERISTIC)

    @Implementation
    override fun addService(service: BluetoothGattService): Boolean =
        super.addService(service).also { if (service.uuid == SakeGatt.SERVICE) StandInPump.phoneServer = this }

    @Implementation
    override fun close() {
        super.close()
        if (StandInPump.phoneServer === this) StandInPump.phoneServer = null
        StandInPump.air.forEach { it.onLinkDropped(this) }
    }

    @Implementation
    override fun cancelConnection(device: BluetoothDevice) {
        super.cancelConnection(device)
        StandInPump.air.filter { it.address == device.address }.forEach { it.onLinkDropped(this) }
    }

    @Suppress("DEPRECATION")
    @Implementation
    protected fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean): Boolean {
        val value = characteristic.value ?: return false
        StandInPump.air.filter { it.address == device.address }.forEach { it.onPhoneNotification(this, characteristic.uuid, value) }
        return true
    }
}

/** The phone's LE advertiser: a pump in range sees the advertised name and may join the phone. */
@Implements(BluetoothLeAdvertiser::class)
class PumpAirAdvertiser : ShadowBluetoothLeAdvertiser() {

    @Implementation
    override fun startAdvertising(settings: AdvertiseSettings, data: AdvertiseData, callback: AdvertiseCallback) {
        super.startAdvertising(settings, data, callback)
        val server = StandInPump.phoneServer ?: return
        val adapter: BluetoothAdapter = (RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val name = adapter.name ?: return
        StandInPump.air.firstOrNull { it.onAdvertisement(name, server) }
    }
}
