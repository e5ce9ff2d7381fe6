/*
 * Derives a stable short tag from a pump serial by hashing the salted, trimmed serial with SHA-256
 * and printing the first four digest bytes as lowercase hex. Equal serials therefore always give
 * equal tags, whatever whitespace surrounds them.
 */
package pl.elbenex.mglycemia

import java.security.MessageDigest

/**
 * A short tag that identifies a pump in shared reports without exposing its serial.
 *
 * Salted so the same serial hashes to the same tag in every report from every install. Not a
 * cryptographic-secrecy claim: the salt is in this file.
 */
object PumpSerialTag {

    private const val SALT = "mglycemia-pump-serial:"
    private const val TAG_BYTES = 4  // "#" + 8 hex chars

    /** `#` + 8 hex characters of `SHA-256(salt + trimmed serial)`. Blank serial yields the same tag
     *  as any other blank one. */
    fun of(serial: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((SALT + serial.trim()).toByteArray(Charsets.UTF_8))
        // Each byte prints as exactly two hex characters, so the tag is always 9 characters long.
        return "#" + digest.take(TAG_BYTES).joinToString("") { "%02x".format(it) }
    }
}
