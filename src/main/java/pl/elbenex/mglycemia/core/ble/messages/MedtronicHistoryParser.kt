/*
 * Parses one History Log record body. The header follows the IDD History Data layout: event type
 * (LE16), sequence number (LE32) and relative offset in seconds (LE16); the event data starts at
 * byte 8. Insulin amounts are 32-bit medical floats, as in the pump's IDD Status record. Reference
 * records carry the pump's wall clock in bytes 9-15, read in the phone's time zone.
 */
package pl.elbenex.mglycemia.core.ble.messages

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import pl.elbenex.mglycemia.core.ble.read.MedtronicCodec
import pl.elbenex.mglycemia.core.ble.read.MedtronicReadException

object MedtronicHistoryParser {

    /** Raw SG values that mark a missing sensor reading rather than a glucose value. */
    val SG_SENTINELS: Set<Int> = setOf(0x0000, 0xFFFF)

    private const val HEADER_SIZE = 8

    /** The parsed record, or null when the body is too short for its header or its event. */
    fun parseRecordBody(body: ByteArray): MedtronicHistoryRecord? = try {
        val type = MedtronicHistoryEventType.from(u16(body, 0))
        MedtronicHistoryRecord(
            eventType = type,
            sequenceNumber = MedtronicCodec.readULongLe(body, 2, 4).toInt(),
            relativeOffsetSeconds = u16(body, 6).toLong(),
            event = parseEvent(type, body),
        )
    } catch (_: MedtronicReadException) {
        null
    }

    private fun parseEvent(type: MedtronicHistoryEventType, b: ByteArray): MedtronicHistoryEvent = when (type) {
        MedtronicHistoryEventType.REFERENCE_TIME,
        MedtronicHistoryEventType.NGP_REFERENCE_TIME -> MedtronicHistoryEvent.ReferenceTime(wallClock(b))

        MedtronicHistoryEventType.BOLUS_PROGRAMMED_P1,
        MedtronicHistoryEventType.BOLUS_DELIVERED_P1 -> MedtronicHistoryEvent.BolusAmounts(
            delivered = type == MedtronicHistoryEventType.BOLUS_DELIVERED_P1,
            bolusId = u16(b, HEADER_SIZE),
            fastIu = f32(b, HEADER_SIZE + 3),
            extendedIu = f32(b, HEADER_SIZE + 7),
            durationMin = u16(b, HEADER_SIZE + 11),
        )

        MedtronicHistoryEventType.BOLUS_PROGRAMMED_P2 -> {
            // Flags: delay time, template number, activation type present; correction; meal.
            val flags = u8(b, HEADER_SIZE)
            val at = HEADER_SIZE + 1 + (if (flags and 0x01 != 0) 2 else 0) + (if (flags and 0x02 != 0) 1 else 0)
            MedtronicHistoryEvent.BolusProgrammedDetail(
                isCorrection = flags and 0x08 != 0,
                isMeal = flags and 0x10 != 0,
                activationType = if (flags and 0x04 != 0) BolusActivationType.from(u8(b, at)) else null,
            )
        }

        // Flags bit 0: activation type present, after the 4-byte bolus start time offset.
        MedtronicHistoryEventType.BOLUS_DELIVERED_P2 -> MedtronicHistoryEvent.BolusDeliveredDetail(
            if (u8(b, HEADER_SIZE) and 0x01 != 0) BolusActivationType.from(u8(b, HEADER_SIZE + 5)) else null,
        )

        MedtronicHistoryEventType.DELIVERED_BASAL_RATE_CHANGED -> MedtronicHistoryEvent.BasalRateChanged(
            oldRateIuPerHour = f32(b, HEADER_SIZE + 1),
            newRateIuPerHour = f32(b, HEADER_SIZE + 5),
            context = if (u8(b, HEADER_SIZE) and 0x01 != 0) {
                HistoryBasalDeliveryContext.from(u8(b, HEADER_SIZE + 9))
            } else {
                null
            },
        )

        MedtronicHistoryEventType.AUTO_BASAL_DELIVERY ->
            MedtronicHistoryEvent.AutoBasalMicroBolus(u16(b, HEADER_SIZE), f32(b, HEADER_SIZE + 2))

        MedtronicHistoryEventType.SG_MEASUREMENT ->
            MedtronicHistoryEvent.SgMeasurement(u16(b, HEADER_SIZE), u16(b, HEADER_SIZE + 2))

        MedtronicHistoryEventType.BG_READING,
        MedtronicHistoryEventType.CALIBRATION_COMPLETE,
        MedtronicHistoryEventType.CALIBRATION_REJECTED -> MedtronicHistoryEvent.BgReading(
            mgDl = f32(b, HEADER_SIZE),
            calibration = type != MedtronicHistoryEventType.BG_READING,
            accepted = type != MedtronicHistoryEventType.CALIBRATION_REJECTED,
        )

        MedtronicHistoryEventType.INSULIN_DELIVERY_STOPPED,
        MedtronicHistoryEventType.INSULIN_DELIVERY_RESTARTED -> MedtronicHistoryEvent.InsulinDelivery(
            stopped = type == MedtronicHistoryEventType.INSULIN_DELIVERY_STOPPED,
            reason = u8(b, HEADER_SIZE),
        )

        MedtronicHistoryEventType.ANNUNCIATION_CLEARED -> MedtronicHistoryEvent.Annunciation(
            u16(b, HEADER_SIZE), MedtronicHistoryEvent.Annunciation.CLEARED_NO_STATUS, null,
        )

        MedtronicHistoryEventType.ANNUNCIATION_CONSOLIDATED ->
            MedtronicHistoryEvent.Annunciation(u16(b, HEADER_SIZE), u8(b, HEADER_SIZE + 2), null)

        else -> MedtronicHistoryEvent.Unparsed
    }

    /** Year (LE16), month, day, hours, minutes, seconds at bytes 9-15; null when not a valid time. */
    private fun wallClock(b: ByteArray): Instant? = try {
        LocalDateTime.of(u16(b, 9), u8(b, 11), u8(b, 12), u8(b, 13), u8(b, 14), u8(b, 15))
            .atZone(ZoneId.systemDefault()).toInstant()
    } catch (_: DateTimeException) {
        null
    }

    private fun u8(b: ByteArray, at: Int): Int = MedtronicCodec.readUIntLe(b, at, 1)

    private fun u16(b: ByteArray, at: Int): Int = MedtronicCodec.readUIntLe(b, at, 2)

    private fun f32(b: ByteArray, at: Int): Double = MedtronicCodec.decodeMedFloat32(MedtronicCodec.readULongLe(b, at, 4))
}
