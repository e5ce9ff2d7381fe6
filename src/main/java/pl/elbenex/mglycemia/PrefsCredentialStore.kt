/*
 * Keeps the pump's pairing address and code, and the J-PAKE derived secret and server nonce, as
 * strings in a private preferences file. Each getter returns null until its value is saved or
 * after it is cleared. Values are written and removed in pairs through one editor, and apply()
 * updates memory at once but writes to disk later.
 */
package pl.elbenex.mglycemia

import android.content.Context
import android.content.SharedPreferences

import pl.elbenex.mglycemia.core.domain.pump.PumpCredentialProvider

/**
 * [PumpCredentialProvider] backed by [android.content.SharedPreferences].
 */
class PrefsCredentialStore(context: Context) : PumpCredentialProvider {

    /**
     * The application context is used so the store does not keep an Activity alive.
     */
    private val prefs = context.applicationContext.getSharedPreferences("medtronic_pairing", Context.MODE_PRIVATE)

    override fun getPairedAddress(): String? = prefs.getString(KEY_ADDRESS, null)

    override fun getPairingCode(): String? = prefs.getString(KEY_CODE, null)

    /**
     * Only the address counts, so a stored code without an address still reads as unpaired.
     */
    override fun isPaired(): Boolean = getPairedAddress() != null

    override fun savePairing(address: String, pairingCode: String) {
        prefs.edit()
            .putString(KEY_ADDRESS, address)
            .putString(KEY_CODE, pairingCode)
            .apply()
    }

    override fun clearPairing() {
        prefs.edit()
            .remove(KEY_ADDRESS)
            .remove(KEY_CODE)
            .apply()
    }

    override fun saveJpakeCredentials(derivedSecretHex: String, serverNonceHex: String) {
        prefs.edit()
            .putString(KEY_JPAKE_SECRET, derivedSecretHex)
            .putString(KEY_JPAKE_NONCE, serverNonceHex)
            .apply()
    }

    override fun getJpakeDerivedSecret(): String? = prefs.getString(KEY_JPAKE_SECRET, null)

    override fun getJpakeServerNonce(): String? = prefs.getString(KEY_JPAKE_NONCE, null)

    /**
     * The pairing keys stay in place, so isPaired() is unchanged.
     */
    override fun clearJpakeCredentials() {
        prefs.edit()
            .remove(KEY_JPAKE_SECRET)
            .remove(KEY_JPAKE_NONCE)
            .apply()
    }

    private companion object {
        const val KEY_ADDRESS = "paired_address"
        const val KEY_CODE = "pairing_code"
        const val KEY_JPAKE_SECRET = "jpake_secret"
        const val KEY_JPAKE_NONCE = "jpake_nonce"
    }
}
