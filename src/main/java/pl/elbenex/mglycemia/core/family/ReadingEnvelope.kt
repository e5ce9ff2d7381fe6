/*
 * Carries one encrypted reading as base64 ciphertext and nonce, with its key id, reading id and
 * creation time.
 */
package pl.elbenex.mglycemia.core.family

data class ReadingEnvelope(
    val keyId: String,
    val ciphertextB64: String,
    val nonceB64: String,
    val readingId: String,
    val createdAtMs: Long,
)
