/*
 * Reads the pump over the GATT link once a SAKE session exists, each read as a Result. Device
 * information and battery come from the standard Device Information (0x180A) and Battery (0x180F)
 * services. Glucose comes from the CGM service (0x181F): the last CGM Measurement is requested
 * through its Record Access Control Point and timed from the CGM Session Start Time. Insulin data
 * comes from the Insulin Delivery Service (0x183A): IDD Status for the reservoir, the IDD Status
 * Reader Control Point for IOB and the active basal rate, and the IDD Record Access Control Point
 * with IDD History Data for the history log. IDD values carry the E2E trailer when the pump's IDD
 * Features say so.
 */
package pl.elbenex.mglycemia.core.ble.read

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elbenex.mglycemia.core.ble.connection.SakeSession
import pl.elbenex.mglycemia.core.ble.messages.HistoryBasalDeliveryContext
import pl.elbenex.mglycemia.core.domain.model.BasalReading
import pl.elbenex.mglycemia.core.domain.model.BatteryStatus
import pl.elbenex.mglycemia.core.domain.model.CgmReading
import pl.elbenex.mglycemia.core.domain.model.CgmTrend
import pl.elbenex.mglycemia.core.domain.model.HistoryLogRecord
import pl.elbenex.mglycemia.core.domain.model.IoBReading
import pl.elbenex.mglycemia.core.domain.model.ReservoirReading
import pl.elbenex.mglycemia.core.domain.model.SensorPhase
import pl.elbenex.mglycemia.core.domain.model.SensorSession
import pl.elbenex.mglycemia.core.domain.model.SensorSessionPhase
import pl.elbenex.mglycemia.core.domain.pump.toSpacedHex

class MedtronicReadGateway(
    private val session: () -> SakeSession?,
    private val link: () -> MedtronicGattLink?,
) {
    /** IDD Features are read once per session; they tell whether IDD values carry E2E. */
    @Volatile private var e2eSession: SakeSession? = null
    @Volatile private var e2e = false
    private var e2eCounter = 0

    suspend fun getDeviceInfo(): Result<MedtronicDeviceInfo> = read { l, _ ->
        MedtronicDeviceInfo(
            modelNumber = String(l.read(MODEL_NUMBER)).trim(),
            serialNumber = String(l.read(SERIAL_NUMBER)).trim(),
            hardwareRevision = String(l.read(HARDWARE_REVISION)).trim(),
            firmwareRevision = String(l.read(FIRMWARE_REVISION)).trim(),
            softwareRevision = String(l.read(SOFTWARE_REVISION)).trim(),
            systemId = l.read(SYSTEM_ID).toSpacedHex(),
        )
    }

    /** Fails with [SensorNotReadyException] while the sensor gives no glucose value. */
    suspend fun getCgmReading(): Result<CgmReading> = read { l, _ ->
        val (response, frames) = exchange(l, CGM_RACP, byteArrayOf(RACP_REPORT_STORED_RECORDS, RACP_LAST_RECORD), false, CGM_MEASUREMENT)
        checkRacp(response, RACP_RESPONSE_CODE, RACP_SUCCESS, RACP_NO_RECORDS)
        val m = frames.lastOrNull() ?: throw SensorNotReadyException("No CGM measurement")
        // Size, Flags, Glucose Concentration (SFLOAT), Time Offset (minutes since session start).
        val flags = u8(m, 1)
        val glucose = MedtronicCodec.decodeMedFloat16(u16(m, 2))
        val minutes = u16(m, 4)
        if (!glucose.isFinite()) {
            val warmUp = SensorSession.phase(minutes) == SensorSessionPhase.WARM_UP
            throw SensorNotReadyException(
                "Sensor has no glucose value",
                if (warmUp) SensorPhase.INITIALIZING else SensorPhase.UPDATING,
                SensorSession.remainingWarmupMinutes(minutes),
            )
        }
        // The Sensor Status Annunciation octets (flags bits 5-7) come before the trend.
        val trendAt = 6 + Integer.bitCount(flags and 0xE0)
        val trend = if (flags and 0x01 != 0) CgmTrend.fromRate(MedtronicCodec.decodeMedFloat16(u16(m, trendAt))) else CgmTrend.UNKNOWN
        CgmReading(glucose.roundToInt(), trend, sessionStart(l.read(CGM_SESSION_START_TIME)).plusSeconds(minutes * 60L), minutes)
    }

    suspend fun getIoB(): Result<IoBReading> = read { l, s ->
        val r = statusReader(l, s, GET_INSULIN_ON_BOARD, INSULIN_ON_BOARD_RESPONSE)
        // Op code, Flags, Insulin On Board.
        IoBReading(f32(r, 3).toFloat(), Instant.now())
    }

    suspend fun getBasalRate(): Result<BasalReading> = read { l, s ->
        val r = statusReader(l, s, GET_ACTIVE_BASAL_RATE_DELIVERY, ACTIVE_BASAL_RATE_DELIVERY_RESPONSE)
        // Op code, Flags, profile template number, current rate; then the optional TBR (type,
        // adjustment, programmed and remaining duration), TBR template number and delivery context.
        val flags = u8(r, 2)
        var rate = f32(r, 4)
        var at = 8
        if (flags and 0x01 != 0) {
            val adjustment = f32(r, at + 1)
            rate = when (u8(r, at)) {
                TBR_ABSOLUTE -> adjustment
                TBR_RELATIVE -> rate * adjustment / 100.0
                else -> rate
            }
            at += 9
        }
        if (flags and 0x02 != 0) at += 1
        val context = if (flags and 0x04 != 0) HistoryBasalDeliveryContext.from(u8(r, at)) else null
        BasalReading(rate.toFloat(), context?.let { it == HistoryBasalDeliveryContext.ARTIFICIAL_PANCREAS_CONTROLLER }, Instant.now())
    }

    suspend fun getReservoirLevel(): Result<ReservoirReading> = read { l, s ->
        val status = IddStatusRecord.parse(l.read(IDD_STATUS), useE2e(l, s))
        ReservoirReading(status.reservoirRemainingIu.toFloat(), Instant.now())
    }

    /** The whole IDD Status: therapy state and the sensor's message beside the reservoir. */
    suspend fun getIddStatus(): Result<IddStatusRecord> = read { l, s -> IddStatusRecord.parse(l.read(IDD_STATUS), useE2e(l, s)) }

    suspend fun getBatteryStatus(): Result<BatteryStatus> = read { l, _ ->
        BatteryStatus(percentage = u8(l.read(BATTERY_LEVEL), 0), isCharging = null)
    }

    /** History records with a sequence number above [after], in the order the pump sends them. */
    suspend fun getHistoryLogs(after: Int): Result<List<HistoryLogRecord>> = read { l, s ->
        val from = (after.toLong() and 0xFFFFFFFFL) + 1
        val command = byteArrayOf(
            IDD_RACP_REPORT_STORED_RECORDS, IDD_RACP_GREATER_OR_EQUAL, IDD_RACP_FILTER_SEQUENCE,
            from.toByte(), (from shr 8).toByte(), (from shr 16).toByte(), (from shr 24).toByte(),
        )
        val e2eOn = useE2e(l, s)
        val (response, frames) = exchange(l, IDD_RACP, command, e2eOn, IDD_HISTORY_DATA)
        checkRacp(stripIddE2e(response, e2eOn), IDD_RACP_RESPONSE_CODE, IDD_RACP_SUCCESS, IDD_RACP_NO_RECORDS)
        frames.map { frame ->
            val body = stripIddE2e(frame, e2eOn)
            HistoryLogRecord(
                sequenceNumber = MedtronicCodec.readULongLe(body, 2, 4).toInt(),
                rawBytesB64 = Base64.getEncoder().encodeToString(body),
                eventTypeId = u16(body, 0),
                pumpTimeSeconds = u16(body, 6).toLong(),
            )
        }
    }

    private suspend fun <T> read(block: (MedtronicGattLink, SakeSession) -> T): Result<T> = withContext(Dispatchers.IO) {
        runCatching {
            val s = session() ?: throw MedtronicReadException("Pump not authenticated")
            block(link() ?: throw MedtronicReadException("Pump not connected"), s)
        }
    }

    private fun useE2e(l: MedtronicGattLink, s: SakeSession): Boolean {
        if (e2eSession !== s) {
            // IDD Features: E2E-CRC, E2E-Counter, insulin concentration (SFLOAT), then Flags; bit 0
            // of Flags is E2E-Protection Supported.
            e2e = u8(l.read(IDD_FEATURES), 5) and 0x01 != 0
            e2eSession = s
        }
        return e2e
    }

    /** Runs one IDD Status Reader Control Point procedure and returns its answer. */
    private fun statusReader(l: MedtronicGattLink, s: SakeSession, opCode: Int, responseOpCode: Int): ByteArray {
        val e2eOn = useE2e(l, s)
        val r = stripIddE2e(exchange(l, IDD_STATUS_READER_CP, byteArrayOf(opCode.toByte(), (opCode shr 8).toByte()), e2eOn).first, e2eOn)
        if (u16(r, 0) != responseOpCode) {
            throw MedtronicReadException("Status reader answered 0x%04X".format(u16(r, 0)))
        }
        return r
    }

    /**
     * Writes [command] to [controlPoint] and waits for the control point's indication. Frames
     * notified on [data] in the meantime are reassembled and returned with it.
     */
    private fun exchange(
        l: MedtronicGattLink,
        controlPoint: UUID,
        command: ByteArray,
        e2eOn: Boolean,
        data: UUID? = null,
    ): Pair<ByteArray, List<ByteArray>> {
        val reassembler = NotificationReassembler()
        val frames = ArrayList<ByteArray>()
        var failure: MedtronicReadException? = null
        val responses = LinkedBlockingQueue<ByteArray>()
        try {
            if (data != null) {
                l.subscribe(data) { pdu ->
                    synchronized(frames) {
                        try {
                            reassembler.offer(pdu)?.let { frames += it }
                        } catch (e: MedtronicReadException) {
                            failure = e
                        }
                    }
                }
            }
            l.subscribe(controlPoint) { responses.add(it) }
            l.write(controlPoint, if (e2eOn) withE2e(command) else command)
            val response = responses.poll(RESPONSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                ?: throw MedtronicReadException("The pump did not answer")
            synchronized(frames) {
                failure?.let { throw it }
                if (reassembler.hasPartialFrame()) frames += reassembler.flush()
                return response to frames.toList()
            }
        } finally {
            l.unsubscribe(controlPoint)
            if (data != null) l.unsubscribe(data)
        }
    }

    /** Appends the E2E-Counter and the E2E-CRC to a control point command. */
    @Synchronized
    private fun withE2e(command: ByteArray): ByteArray {
        val out = command + (e2eCounter++ and 0xFF).toByte()
        val crc = MedtronicCodec.e2eCrc(out, out.size)
        return out + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
    }

    /** Record Access Control Point answer: Op Code, Operator, Request Op Code, Response Code. */
    private fun checkRacp(r: ByteArray, responseOpCode: Int, success: Int, noRecords: Int) {
        val code = u8(r, 3)
        if (u8(r, 0) != responseOpCode || (code != success && code != noRecords)) {
            throw MedtronicReadException("Record request failed (0x%02X)".format(code))
        }
    }

    /** CGM Session Start Time: date time, time zone (15 min units), DST offset (15 min units). */
    private fun sessionStart(v: ByteArray): Instant {
        val zone = v[7].toInt()
        val dst = u8(v, 8)
        val offsetMinutes = (if (zone == -128) 0 else zone * 15) + (if (dst == 255) 0 else dst * 15)
        return LocalDateTime.of(u16(v, 0), u8(v, 2), u8(v, 3), u8(v, 4), u8(v, 5), u8(v, 6))
            .toInstant(ZoneOffset.ofTotalSeconds(offsetMinutes * 60))
    }

    private fun u8(b: ByteArray, at: Int): Int = MedtronicCodec.readUIntLe(b, at, 1)

    private fun u16(b: ByteArray, at: Int): Int = MedtronicCodec.readUIntLe(b, at, 2)

    private fun f32(b: ByteArray, at: Int): Double = MedtronicCodec.decodeMedFloat32(MedtronicCodec.readULongLe(b, at, 4))

    companion object {
        private fun sig(uuid16: Int): UUID = UUID.fromString("0000%04x-0000-1000-8000-00805f9b34fb".format(uuid16))

        // Device Information service (0x180A).
        val SYSTEM_ID: UUID = sig(0x2A23)
        val MODEL_NUMBER: UUID = sig(0x2A24)
        val SERIAL_NUMBER: UUID = sig(0x2A25)
        val FIRMWARE_REVISION: UUID = sig(0x2A26)
        val HARDWARE_REVISION: UUID = sig(0x2A27)
        val SOFTWARE_REVISION: UUID = sig(0x2A28)

        // Battery service (0x180F).
        val BATTERY_LEVEL: UUID = sig(0x2A19)

        // CGM service (0x181F).
        val CGM_MEASUREMENT: UUID = sig(0x2AA7)
        val CGM_SESSION_START_TIME: UUID = sig(0x2AAA)
        val CGM_RACP: UUID = sig(0x2A52)

        // Insulin Delivery service (0x183A).
        val IDD_STATUS: UUID = sig(0x2B21)
        val IDD_FEATURES: UUID = sig(0x2B23)
        val IDD_STATUS_READER_CP: UUID = sig(0x2B24)
        val IDD_RACP: UUID = sig(0x2B27)
        val IDD_HISTORY_DATA: UUID = sig(0x2B28)

        // Record Access Control Point (CGM).
        private const val RACP_REPORT_STORED_RECORDS: Byte = 0x01
        private const val RACP_LAST_RECORD: Byte = 0x06
        private const val RACP_RESPONSE_CODE = 0x06
        private const val RACP_SUCCESS = 0x01
        private const val RACP_NO_RECORDS = 0x06

        // IDD Record Access Control Point.
        private const val IDD_RACP_REPORT_STORED_RECORDS: Byte = 0x33
        private const val IDD_RACP_GREATER_OR_EQUAL: Byte = 0x55
        private const val IDD_RACP_FILTER_SEQUENCE: Byte = 0x0F
        private const val IDD_RACP_RESPONSE_CODE = 0x0F
        private const val IDD_RACP_SUCCESS = 0xF0
        private const val IDD_RACP_NO_RECORDS = 0x5A

        // IDD Status Reader Control Point.
        private const val GET_ACTIVE_BASAL_RATE_DELIVERY = 0x0365
        private const val ACTIVE_BASAL_RATE_DELIVERY_RESPONSE = 0x036A
        private const val GET_INSULIN_ON_BOARD = 0x03F3
        private const val INSULIN_ON_BOARD_RESPONSE = 0x03FC
        private const val TBR_ABSOLUTE = 0x33
        private const val TBR_RELATIVE = 0x3C

        private const val RESPONSE_TIMEOUT_SECONDS = 10L
    }
}
