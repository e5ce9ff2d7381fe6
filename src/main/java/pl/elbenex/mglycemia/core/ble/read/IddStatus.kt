/*
 * Checks and strips the three-byte E2E trailer from IDD records so callers parse only the body;
 * with the trailer disabled the input passes through untouched.
 */
package pl.elbenex.mglycemia.core.ble.read

/**
 * Validate the 3-byte E2E-CRC trailer on an IDD record. Returns the record
 * body with the trailer stripped, OR the input unchanged when [useE2e] is false.
 *
 * Throws [MedtronicReadException] when [useE2e] is true and the record is
 * shorter than the trailer or the CRC mismatches.
 */
@Throws(MedtronicReadException::class)
internal fun stripIddE2e(value: ByteArray, useE2e: Boolean): ByteArray {
    if (!useE2e) return value
    if (value.size < 3) {
        throw MedtronicReadException(
            "IDD record too short for E2E trailer: ${value.size} bytes",
        )
    }
    if (!MedtronicCodec.checkE2eCrc(value)) {
        throw MedtronicReadException("IDD record E2E-CRC mismatch")
    }
    // Keeps all but the last three bytes, so a 12-byte record yields the 9-byte Status body.
    return value.copyOf(value.size - 3)
}
