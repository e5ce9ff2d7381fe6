/*
 * Encrypts glucose-reading payloads under one shared AES-256-GCM data key, and hands that key (or
 * any other small payload) to individual guardians by sealing it to their X25519 public keyset
 * with Tink hybrid encryption. createKeyring produces the data key plus an HPKE keyset; encrypt
 * and decrypt use only the data key, while sealDataKey/openDataKey and
 * sealToRecipient/openFromRecipient use only the keysets. All binary output travels as standard
 * Base64 strings. The object shares one SecureRandom and a one-time Tink registration flag, and
 * every Tink-based entry point calls ensureTink before touching a keyset.
 */
package pl.elbenex.mglycemia.core.family

import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.HybridEncrypt
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeyTemplate
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.TinkProtoKeysetFormat
import com.google.crypto.tink.config.TinkConfig
import java.security.GeneralSecurityException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Family-mode cryptography.
 *
 * Two independent constructions:
 *
 *  - We seal + open READINGS with a random 32-byte data key via AES-256-GCM
 *    through [Cipher]. The AEAD AAD is the reading id, so a ciphertext
 *    cannot be replayed under a different reading id.
 *  - We WRAP that data key to per-guardian X25519 public keys with Google
 *    Tink's HPKE hybrid primitive (DHKEM_X25519_HKDF_SHA256 +
 *    HKDF-SHA256 + AES-256-GCM). Tink owns DH and AEAD so we never touch
 *    raw curve arithmetic ourselves.
 */
object FamilyCrypto {

    /** AES-256-GCM payload key size, in bytes. */
    const val DATA_KEY_BYTES: Int = 32

    /** GCM nonce size, in bytes. */
    const val NONCE_BYTES: Int = 12

    /**
     * GCM needs no padding, and doFinal appends the 16-byte tag to the ciphertext, so a 100-byte
     * reading becomes 116 bytes, or 156 Base64 characters.
     */
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_TAG_BITS = 128
    /**
     * Resolved by KeyTemplates.get, which newHpkeKeyPair only reaches after ensureTink has
     * registered the Tink primitives.
     */
    private const val HPKE_TEMPLATE_NAME = "DHKEM_X25519_HKDF_SHA256_HKDF_SHA256_AES_256_GCM"

    /**
     * One generator serves both data keys and per-reading nonces.
     */
    private val random = SecureRandom()

    /**
     * Volatile so the unlocked fast path in ensureTink sees a true written inside another thread's
     * synchronized block.
     */
    @Volatile
    private var tinkRegistered = false

    /**
     * Create a fresh [FamilyKeyring]:
     *
     *  - A new random [DATA_KEY_BYTES]-byte AES-256 key for readings.
     *  - A new X25519 HPKE keyset via Tink. Private + public exports are
     *    returned as Tink-proto-serialized bytes ready to round-trip
     *    through [openDataKey] / [sealToRecipient] later.
     */
    fun createKeyring(keyId: String = "k1"): FamilyKeyring {
        require(keyId.isNotBlank()) { "keyId must not be blank" }
        // Every call draws a new key, so two keyrings created separately never share a data key
        // except by chance.
        val dataKey = ByteArray(DATA_KEY_BYTES).also { random.nextBytes(it) }
        // newHpkeKeyPair returns the public bytes first; swapping the names here would store the
        // private keyset in the public field.
        val (publicKey, privateKey) = newHpkeKeyPair()
        return FamilyKeyring(
            keyId = keyId,
            dataKey = dataKey,
            hpkePrivateKey = privateKey,
            hpkePublicKey = publicKey,
        )
    }

    /**
     * Generate a fresh X25519 HPKE keyset via Tink and hand back
     * `(publicBytes, privateBytes)` in Tink's proto-serialized keyset
     * format.
     */
    fun newHpkeKeyPair(): Pair<ByteArray, ByteArray> {
        ensureTink()
        val handle = KeysetHandle.generateNew(hpkeTemplate())
        val publicHandle = handle.publicKeysetHandle
        // InsecureSecretKeyAccess lets Tink export the private key material; whoever receives
        // these bytes owns keeping them secret.
        val privateBytes = TinkProtoKeysetFormat.serializeKeyset(
            handle,
            InsecureSecretKeyAccess.get(),
        )
        // Serialized from the public handle, so these bytes carry no private key and can be given
        // to others for sealing.
        val publicBytes = TinkProtoKeysetFormat.serializeKeysetWithoutSecret(publicHandle)
        return publicBytes to privateBytes
    }

    /**
     * Seal [plaintext] with [keyring]'s AES-256-GCM data key. The envelope
     * uses a fresh 12-byte random nonce and sets [readingId] as the GCM
     * AAD so ciphertexts can't be moved under a different reading id.
     */
    fun encrypt(
        keyring: FamilyKeyring,
        plaintext: ByteArray,
        readingId: String,
        createdAtMs: Long,
    ): ReadingEnvelope {
        require(readingId.isNotBlank()) { "readingId must not be blank" }
        // The same data key encrypts many readings, so a fresh random nonce per call is what keeps
        // GCM nonces from repeating under that key.
        val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
        // A new Cipher per call because JCE Cipher objects keep state and are not thread-safe,
        // while this object is shared.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(keyring.dataKey, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, nonce),
        )
        // AAD must be fed before doFinal; decrypt feeds the envelope's readingId the same way, so
        // editing that field makes the tag check fail.
        cipher.updateAAD(readingId.toByteArray(Charsets.UTF_8))

        val ciphertext = cipher.doFinal(plaintext)
        return ReadingEnvelope(
            keyId = keyring.keyId,
            ciphertextB64 = ciphertext.encodeBase64(),
            nonceB64 = nonce.encodeBase64(),
            readingId = readingId,
            createdAtMs = createdAtMs,
        )
    }

    /**
     * Open a [ReadingEnvelope] back to plaintext. Throws
     * [GeneralSecurityException] on wrong-key, tampered-ciphertext, or
     * mismatched-AAD conditions. The envelope's keyId MUST match the
     * keyring's keyId (enforcing that the caller fetched the right blob).
     */
    fun decrypt(
        keyring: FamilyKeyring,
        envelope: ReadingEnvelope,
    ): ByteArray {
        // Checked before any decoding, so a keyring mismatch gives a clear message instead of a
        // generic tag failure.
        if (keyring.keyId != envelope.keyId) {
            throw GeneralSecurityException(
                "envelope keyId ${envelope.keyId} does not match keyring ${keyring.keyId}",
            )
        }
        val nonce = envelope.nonceB64.decodeBase64("nonce")
        // encrypt always writes 12-byte nonces, so any other length means the envelope was not
        // produced by encrypt.
        if (nonce.size != NONCE_BYTES) {
            throw GeneralSecurityException("nonce must be $NONCE_BYTES bytes, was ${nonce.size}")
        }
        val ciphertext = envelope.ciphertextB64.decodeBase64("ciphertext")
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(keyring.dataKey, "AES"),
            GCMParameterSpec(GCM_TAG_BITS, nonce),
        )
        cipher.updateAAD(envelope.readingId.toByteArray(Charsets.UTF_8))
        // doFinal verifies the tag and throws AEADBadTagException, a GeneralSecurityException,
        // instead of returning unauthenticated bytes.
        return cipher.doFinal(ciphertext)
    }

    /**
     * Wrap [dataKey] so it can only be opened by the holder of the HPKE
     * private key matching [recipientHpkePublicKey]. [keyId] is bound in
     * the Tink HPKE AAD, so a wrapped blob can't be replayed under a
     * different keyId.
     */
    fun sealDataKey(
        recipientHpkePublicKey: ByteArray,
        dataKey: ByteArray,
        keyId: String,
    ): WrappedKey {
        ensureTink()
        require(keyId.isNotBlank()) { "keyId must not be blank" }
        // Only a full 32-byte key can be wrapped; openDataKey enforces the same length on the way
        // out.
        require(dataKey.size == DATA_KEY_BYTES) {
            "dataKey must be $DATA_KEY_BYTES bytes, was ${dataKey.size}"
        }
        val publicHandle = TinkProtoKeysetFormat.parseKeysetWithoutSecret(recipientHpkePublicKey)
        val encrypter = publicHandle.getPrimitive(HybridEncrypt::class.java)
        // openDataKey rebuilds the AAD from wrapped.keyId, so relabelling a WrappedKey with
        // another keyId makes unwrapping fail.
        val aad = keyId.toByteArray(Charsets.UTF_8)
        // The hybrid ciphertext is self-contained: the recipient needs only it, the same AAD and
        // the matching private keyset.
        val wrapped = encrypter.encrypt(dataKey, aad)
        return WrappedKey(keyId = keyId, ciphertextB64 = wrapped.encodeBase64())
    }

    /** Inverse of [sealDataKey]; throws on wrong key or tampered blob. */
    fun openDataKey(hpkePrivateKey: ByteArray, wrapped: WrappedKey): ByteArray {
        ensureTink()
        val handle = TinkProtoKeysetFormat.parseKeyset(
            hpkePrivateKey,
            InsecureSecretKeyAccess.get(),
        )
        val decrypter = handle.getPrimitive(HybridDecrypt::class.java)
        val blob = wrapped.ciphertextB64.decodeBase64("wrapped key")
        val aad = wrapped.keyId.toByteArray(Charsets.UTF_8)
        val plaintext = decrypter.decrypt(blob, aad)
        // Guards decrypt's result so a successfully opened blob of the wrong size is never used as
        // an AES-256 key.
        if (plaintext.size != DATA_KEY_BYTES) {
            throw GeneralSecurityException(
                "unwrapped data key must be $DATA_KEY_BYTES bytes, was ${plaintext.size}",
            )
        }
        return plaintext
    }

    /**
     * Seal arbitrary [plaintext] for a specific recipient using Tink's
     * HPKE hybrid primitive. [associatedData] is bound in the AEAD tag so
     * the same recipient key can be used for multiple signals without
     * allowing ciphertexts to cross-replay.
     */
    fun sealToRecipient(
        recipientHpkePublicKey: ByteArray,
        plaintext: ByteArray,
        associatedData: String,
    ): String {
        ensureTink()
        val publicHandle = TinkProtoKeysetFormat.parseKeysetWithoutSecret(recipientHpkePublicKey)
        val encrypter = publicHandle.getPrimitive(HybridEncrypt::class.java)
        // The caller's context string must be byte-identical in openFromRecipient, otherwise
        // decryption fails.
        val aad = associatedData.toByteArray(Charsets.UTF_8)
        val ciphertext = encrypter.encrypt(plaintext, aad)
        return ciphertext.encodeBase64()
    }

    /** Inverse of [sealToRecipient]. Throws on wrong key or tampered blob. */
    fun openFromRecipient(
        hpkePrivateKey: ByteArray,
        ciphertextB64: String,
        associatedData: String,
    ): ByteArray {
        ensureTink()
        val handle = TinkProtoKeysetFormat.parseKeyset(
            hpkePrivateKey,
            InsecureSecretKeyAccess.get(),
        )
        val decrypter = handle.getPrimitive(HybridDecrypt::class.java)
        val blob = ciphertextB64.decodeBase64("sealed payload")
        val aad = associatedData.toByteArray(Charsets.UTF_8)
        // No length check here because sealToRecipient accepts payloads of any size.
        return decrypter.decrypt(blob, aad)
    }

    private fun hpkeTemplate(): KeyTemplate = KeyTemplates.get(HPKE_TEMPLATE_NAME)

    private fun ensureTink() {
        // Fast path: once registered, callers skip the lock entirely.
        if (tinkRegistered) return
        synchronized(this) {
            // Rechecked under the lock so threads that queued behind the first registration do not
            // register again.
            if (tinkRegistered) return
            try {
                TinkConfig.register()
            } catch (e: GeneralSecurityException) {
                // Turned into an unchecked IllegalStateException, so callers can tell setup
                // failure apart from a crypto failure on their data.
                throw IllegalStateException("Unable to register Tink primitives", e)
            }
            // Set only after register succeeds; if it threw, the flag stays false and the next
            // call retries.
            tinkRegistered = true
        }
    }

    /**
     * Standard alphabet with padding, matching the decoder in decodeBase64.
     */
    private fun ByteArray.encodeBase64(): String =
        Base64.getEncoder().encodeToString(this)

    private fun String.decodeBase64(field: String): ByteArray = try {
        Base64.getDecoder().decode(this)
    } catch (e: IllegalArgumentException) {
        // Malformed Base64 surfaces as GeneralSecurityException, so callers treat corrupt input
        // like any failed authentication.
        throw GeneralSecurityException("$field is not valid base64", e)
    }
}
