/*
 * Decodes an IDD Status record into typed fields: parse first strips the optional E2E trailer,
 * then demands exactly nine body bytes and reads each field at a fixed offset, little-endian,
 * through MedtronicCodec.
 */
package pl.elbenex.mglycemia.core.ble.read

/**
 * Decoded IDD Status record.
 *
 * Parsed from the 9-byte plaintext body of the decrypted record.
 */
data class IddStatusRecord(
    val therapyControlState: TherapyControlState,
    val operationalState: OperationalState,
    val reservoirRemainingIu: Double,
    val reservoirAttached: Boolean,
    val sensorConnectivityFlags: Int,
    val sensorMessageState: SensorMessageState,
) {
    companion object {
        /** Expected plaintext body length in bytes. */
        private const val BODY_SIZE = 9

        /** Bit 0 of the reservoir flags byte — set when the reservoir is attached. */
        private const val RESERVOIR_ATTACHED_BIT = 0x01

        @Throws(MedtronicReadException::class)
        fun parse(decrypted: ByteArray, useE2e: Boolean): IddStatusRecord {
            val bytes = stripIddE2e(decrypted, useE2e)
            // The length is checked after stripping, so with useE2e on the decrypted input must be
            // 12 bytes, and with it off exactly 9.
            if (bytes.size != BODY_SIZE) {
                throw MedtronicReadException(
                    "IDD Status length ${bytes.size} != expected $BODY_SIZE",
                )
            }
            val therapy = TherapyControlState.from(MedtronicCodec.readUIntLe(bytes, 0, 1))
            val op = OperationalState.from(MedtronicCodec.readUIntLe(bytes, 1, 1))
            // Bytes 2 to 5 hold the reservoir amount as a four-byte little-endian value, which
            // decodeMedFloat32 turns into a Double.
            val reservoirIu = MedtronicCodec.decodeMedFloat32(MedtronicCodec.readULongLe(bytes, 2, 4))
            val attachedFlags = MedtronicCodec.readUIntLe(bytes, 6, 1)
            // Only bit 0 counts: a flags byte of 0x01 or 0x03 means attached, and 0x02 means not.
            val reservoirAttached = (attachedFlags and RESERVOIR_ATTACHED_BIT) != 0
            // Byte 7 is kept as a raw bit set and is not decoded.
            val connFlags = MedtronicCodec.readUIntLe(bytes, 7, 1)
            val sensorMsg = SensorMessageState.from(MedtronicCodec.readUIntLe(bytes, 8, 1))
            return IddStatusRecord(
                therapyControlState = therapy,
                operationalState = op,
                reservoirRemainingIu = reservoirIu,
                reservoirAttached = reservoirAttached,
                sensorConnectivityFlags = connFlags,
                sensorMessageState = sensorMsg,
            )
        }
    }
}
