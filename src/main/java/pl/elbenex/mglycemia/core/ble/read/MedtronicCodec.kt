/*
 * Byte-level helpers for pump records: unsigned little-endian reads, the IEEE 11073 medical
 * floats (32-bit FLOAT and 16-bit SFLOAT) and the E2E-CRC trailer of IDD records. The CRC is the
 * CCITT polynomial taken LSB first with seed 0xFFFF, stored little-endian in the last two bytes.
 */
package pl.elbenex.mglycemia.core.ble.read

import java.math.BigDecimal

object MedtronicCodec {

    /** Unsigned little-endian integer of [length] (1..3) bytes at [offset]. */
    @Throws(MedtronicReadException::class)
    fun readUIntLe(bytes: ByteArray, offset: Int, length: Int): Int = readULongLe(bytes, offset, length).toInt()

    /** Unsigned little-endian integer of [length] (1..8) bytes at [offset]. */
    @Throws(MedtronicReadException::class)
    fun readULongLe(bytes: ByteArray, offset: Int, length: Int): Long {
        if (offset < 0 || offset + length > bytes.size) {
            throw MedtronicReadException("Record too short: ${bytes.size} bytes, need ${offset + length}")
        }
        var value = 0L
        for (i in length - 1 downTo 0) value = (value shl 8) or (bytes[offset + i].toLong() and 0xFF)
        return value
    }

    /** IEEE 11073 FLOAT: signed 8-bit exponent over a signed 24-bit mantissa. */
    fun decodeMedFloat32(raw: Long): Double {
        val mantissa = (raw and 0xFFFFFF).toInt()
        return when (mantissa) {
            0x7FFFFE -> Double.POSITIVE_INFINITY
            0x800002 -> Double.NEGATIVE_INFINITY
            0x7FFFFF, 0x800000, 0x800001 -> Double.NaN
            else -> decimal((mantissa shl 8) shr 8, (raw shr 24).toInt().toByte().toInt())
        }
    }

    /** IEEE 11073 SFLOAT: signed 4-bit exponent over a signed 12-bit mantissa. */
    fun decodeMedFloat16(raw: Int): Double {
        val mantissa = raw and 0x0FFF
        return when (mantissa) {
            0x07FE -> Double.POSITIVE_INFINITY
            0x0802 -> Double.NEGATIVE_INFINITY
            0x07FF, 0x0800, 0x0801 -> Double.NaN
            else -> decimal((mantissa shl 20) shr 20, ((raw and 0xFFFF) shl 16) shr 28)
        }
    }

    private fun decimal(mantissa: Int, exponent: Int): Double =
        BigDecimal.valueOf(mantissa.toLong(), -exponent).toDouble()

    /** True when the last two bytes hold the E2E-CRC of everything before them. */
    fun checkE2eCrc(value: ByteArray): Boolean =
        value.size >= 2 && e2eCrc(value, value.size - 2) == readUIntLe(value, value.size - 2, 2)

    /** E2E-CRC over the first [length] bytes of [bytes]. */
    fun e2eCrc(bytes: ByteArray, length: Int): Int {
        var crc = 0xFFFF
        for (i in 0 until length) {
            crc = crc xor (bytes[i].toInt() and 0xFF)
            repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0x8408 else crc ushr 1 }
        }
        return crc
    }
}
