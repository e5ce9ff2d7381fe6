/*
 * Turns a byte payload into a code typed by hand, and back again. encodeBytes appends a CRC-8
 * byte, packs the bytes into 5-bit Crockford symbols and groups them with hyphens. decodeBytes
 * normalizes the input, unpacks the symbols and rejects the code unless its length, padding and
 * checksum all match. encode and decode are the fixed 16-byte seed form. The object holds no
 * state; the base32 helpers carry leftover bits from one byte to the next in a local buffer and
 * bit count.
 */
package pl.elbenex.mglycemia.core.family

import java.io.ByteArrayOutputStream

/**
 * A human-transcribable RECOVERY CODE for a 16-byte seed.
 *
 * Format: Crockford base32 (no I, L, O, U → unambiguous when read), 4-symbol groups for
 * readability, and a trailing checksum byte so a single mistyped symbol is CAUGHT rather than
 * silently restoring a wrong key.
 *
 * ```
 * seed (16 bytes) || crc8(seed) → 17 bytes → 28 symbols → "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX"
 * ```
 */
object RecoveryCode {
    /** Crockford base32: digits 0-9 plus letters, without I, L, O, U. */
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    /**
     * The 28 symbols split into seven groups of four, joined by six hyphens.
     */
    private const val GROUP_SIZE = 4

    /** Byte size of the recovery seed. */
    const val SEED_BYTES = 16

    // CRC-8 (poly 0x07) — cheap, sufficient to catch a mis-transcribed character.
    private const val CRC8_POLYNOMIAL = 0x07
    private const val CHECKSUM_BYTES = 1
    private const val PAYLOAD_BYTES = SEED_BYTES + CHECKSUM_BYTES      // 17
    private const val SYMBOLS = (PAYLOAD_BYTES * 8 + 4) / 5           // ceil(136 / 5) = 28

    /**
     * Encode [seed] (exactly [SEED_BYTES] bytes) as a hyphen-grouped recovery code.
     * @throws IllegalArgumentException if [seed] is not exactly [SEED_BYTES] bytes.
     */
    fun encode(seed: ByteArray): String {
        require(seed.size == SEED_BYTES) { "seed must be $SEED_BYTES bytes, was ${seed.size}" }
        return encodeBytes(seed)
    }

    /**
     * Encode an arbitrary [payload] (non-empty) as the same hyphen-grouped, checksummed
     * base32 string as [encode].
     *
     * @throws IllegalArgumentException if [payload] is empty.
     */
    fun encodeBytes(payload: ByteArray): String {
        require(payload.isNotEmpty()) { "payload must not be empty" }
        val withChecksum = ByteArray(payload.size + CHECKSUM_BYTES)
        payload.copyInto(withChecksum)
        // The checksum covers only the payload and sits as the last byte, so it is also the last
        // bits encoded.
        withChecksum[payload.size] = checksum(payload)
        return encodeBase32(withChecksum).chunked(GROUP_SIZE).joinToString("-")
    }

    /**
     * Decode a recovery [code] back to its [SEED_BYTES]-byte seed. Tolerant of what a human
     * actually types: case-insensitive, and stray whitespace / hyphens ignored.
     *
     * @throws IllegalArgumentException if the code has the wrong length, contains a character outside
     *   the alphabet, or fails its checksum (i.e. it was mistyped) — a bad code is REJECTED, never
     *   "recovered" into a wrong key.
     */
    fun decode(code: String): ByteArray {
        val normalized = normalize(code)
        require(normalized.length == SYMBOLS) {
            "recovery code must have $SYMBOLS symbols, had ${normalized.length}"
        }
        // Passes the original code on; decodeBytes normalizes it again, repeats the same 28-symbol
        // check and does the base32 and checksum work.
        return decodeBytes(code, SEED_BYTES)
    }

    /**
     * Decode a recovery [code] to its original [expectedBytes]-byte payload — the inverse
     * of [encodeBytes]. Identical normalisation and checksum gates to [decode]; just a
     * variable payload size instead of the fixed [SEED_BYTES].
     *
     * @throws IllegalArgumentException as [decode] does, and also if [expectedBytes] is not
     *   positive.
     */
    fun decodeBytes(code: String, expectedBytes: Int): ByteArray {
        require(expectedBytes > 0) { "expectedBytes must be positive" }
        val normalized = normalize(code)
        // Example: 16 bytes plus one checksum byte make 136 bits, and (136 + 4) / 5 gives 28
        // symbols.
        val expectedSymbols = (((expectedBytes + CHECKSUM_BYTES) * 8 + 4) / 5)
        require(normalized.length == expectedSymbols) {
            "recovery code must have $expectedSymbols symbols, had ${normalized.length}"
        }

        val payload = decodeBase32(normalized)
        // Example: 28 symbols carry 140 bits, which yield 17 whole bytes and leave 4 padding bits.
        require(payload.size == expectedBytes + CHECKSUM_BYTES) {
            "recovery code must decode to ${expectedBytes + CHECKSUM_BYTES} bytes, got ${payload.size}"
        }
        val seed = payload.copyOfRange(0, expectedBytes)
        val expectedChecksum = payload[expectedBytes]
        // The last decoded byte is compared with a fresh CRC-8 of the bytes before it; any
        // difference rejects the code.
        require(expectedChecksum == checksum(seed)) { "recovery code checksum mismatch" }
        return seed
    }

    // Tolerate spacing/hyphens and the classic Crockford look-alikes a human reads off paper.
    private fun normalize(code: String): String = code
        .uppercase()
        .filterNot { it == '-' || it.isWhitespace() }
        .map {
            // U is not mapped here, so it stays outside the alphabet and decodeBase32 rejects it.
            when (it) {
                'I', 'L' -> '1'
                'O' -> '0'
                else -> it
            }
        }
        .joinToString("")

    private fun encodeBase32(data: ByteArray): String {
        val out = StringBuilder((data.size * 8 + 4) / 5)
        var buffer = 0L
        var bits = 0
        for (b in data) {
            // Masking with 0xFF stops a negative byte from sign-extending into the buffer's upper
            // bits.
            buffer = (buffer shl 8) or (b.toLong() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                // Emits the five highest pending bits; bits counts how many remain below them.
                out.append(ALPHABET[((buffer ushr bits) and 0x1F).toInt()])
            }
            // Keep only the bits not yet emitted.
            buffer = retainLowBits(buffer, bits)
        }
        // Example: 17 bytes are 136 bits, giving 27 full symbols and 1 leftover bit, which is
        // shifted left by 4 to form the 28th symbol.
        if (bits > 0) {
            // Emit any trailing partial symbol, left-aligned and zero-padded.
            out.append(ALPHABET[((buffer shl (5 - bits)) and 0x1F).toInt()])
        }
        return out.toString()
    }

    private fun decodeBase32(text: String): ByteArray {
        val out = ByteArrayOutputStream(PAYLOAD_BYTES)
        var buffer = 0L
        var bits = 0
        for (c in text) {
            val value = ALPHABET.indexOf(c)
            // This runs after normalize, so lowercase letters are already uppercase here, but U or
            // punctuation fails.
            require(value >= 0) { "invalid recovery code character: '$c'" }
            buffer = (buffer shl 5) or value.toLong()
            bits += 5
            while (bits >= 8) {
                bits -= 8
                // Emits the eight highest pending bits as one byte.
                out.write(((buffer ushr bits) and 0xFF).toInt())
            }
            // Keep only the bits not yet emitted.
            buffer = retainLowBits(buffer, bits)
        }
        // Leftover bits are padding and must be zero, so a malformed tail fails safely.
        require(bits == 0 || buffer == 0L) { "recovery code has non-zero padding" }
        return out.toByteArray()
    }

    /** Keep only the low [bits] bits of [value]. */
    private fun retainLowBits(value: Long, bits: Int): Long {
        // With no bits left, the buffer is simply cleared.
        if (bits == 0) return 0L
        return value and ((1L shl bits) - 1L)
    }

    // CRC-8 over [data], poly 0x07, init 0.
    private fun checksum(data: ByteArray): Byte {
        // Processes each byte most significant bit first, starting from zero.
        var crc = 0
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                // Shift left and, when the bit being shifted out was set, xor in the polynomial.
                crc = if ((crc and 0x80) != 0) ((crc shl 1) xor CRC8_POLYNOMIAL) else (crc shl 1)
            }
            // shl on an Int can grow past 8 bits inside the loop, so the value is trimmed back to
            // one byte after each input byte.
            crc = crc and 0xFF
        }
        return crc.toByte()
    }
}
