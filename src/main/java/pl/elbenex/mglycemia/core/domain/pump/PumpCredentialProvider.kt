/*
 * Defines storage for pump pairing data in two groups: the address with its pairing code, and the
 * JPAKE derived secret with its server nonce. Each group is saved and cleared by its own pair of
 * methods, and isPaired reports the overall state.
 */
package pl.elbenex.mglycemia.core.domain.pump

/**
 * Interface for storage of pump pairing credentials.
 */
interface PumpCredentialProvider {
    fun getPairedAddress(): String?
    fun getPairingCode(): String?
    fun getJpakeDerivedSecret(): String?
    fun getJpakeServerNonce(): String?
    fun isPaired(): Boolean

    /** Save address and pairing code. */
    fun savePairing(address: String, pairingCode: String)

    /** Save JPAKE key exchange credentials. */
    fun saveJpakeCredentials(derivedSecretHex: String, serverNonceHex: String)

    /** Wipe address and pairing code. */
    fun clearPairing()

    /** Wipe JPAKE key exchange credentials. */
    fun clearJpakeCredentials()
}
