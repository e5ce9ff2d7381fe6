package pl.elbenex.mglycemia.core.family

/**
 * A wrapped key: its [keyId] and the base64 ciphertext.
 */
data class WrappedKey(
    val keyId: String,
    val ciphertextB64: String,
)
