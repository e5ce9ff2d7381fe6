/*
 * Bundles the data key and HPKE keyset produced by FamilyCrypto.createKeyring;
 * FamilyCrypto.encrypt and decrypt read the data key and keyId from it. The constructor checks
 * only sizes and non-emptiness, so whether the keyset bytes are a valid Tink keyset shows only
 * when FamilyCrypto parses them.
 */
package pl.elbenex.mglycemia.core.family

/**
 * In-memory keyring for family mode.
 *
 * Equality is byte-wise so callers can compare keyrings directly. The
 * `toString` render deliberately omits key material.
 */
data class FamilyKeyring(
    /** Identifier for this keyring epoch. Encoded into every outgoing envelope. */
    val keyId: String,
    /** 32-byte AES-256-GCM data key. Reading payloads are encrypted under this. */
    val dataKey: ByteArray,
    /** HPKE X25519 private keyset exported from Tink's `TinkProtoKeysetFormat`. */
    val hpkePrivateKey: ByteArray,
    /** HPKE X25519 public keyset bytes, same format. */
    val hpkePublicKey: ByteArray,
) {
    init {
        require(keyId.isNotBlank()) { "keyId must not be blank" }
        // Same 32 bytes as FamilyCrypto.DATA_KEY_BYTES, the AES-256 key size.
        require(dataKey.size == FamilyCrypto.DATA_KEY_BYTES) { "dataKey must be 32 bytes, was ${dataKey.size}" }
        require(hpkePrivateKey.isNotEmpty()) { "hpkePrivateKey must not be empty" }
        require(hpkePublicKey.isNotEmpty()) { "hpkePublicKey must not be empty" }
    }

    /**
     * Arrays are compared by content, since a data class's generated equals would compare
     * ByteArray references.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FamilyKeyring) return false
        return keyId == other.keyId &&
            dataKey.contentEquals(other.dataKey) &&
            hpkePrivateKey.contentEquals(other.hpkePrivateKey) &&
            hpkePublicKey.contentEquals(other.hpkePublicKey)
    }

    override fun hashCode(): Int {
        var result = keyId.hashCode()
        // contentHashCode keeps hashCode consistent with the content-based equals.
        result = 31 * result + dataKey.contentHashCode()
        result = 31 * result + hpkePrivateKey.contentHashCode()
        result = 31 * result + hpkePublicKey.contentHashCode()
        return result
    }

    override fun toString(): String = "FamilyKeyring(keyId=$keyId)"
}
