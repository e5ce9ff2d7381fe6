/*
 * Keeps the backup password on the device so it can be reused without asking again. store encrypts
 * it with a keystore AES key and commits the IV plus ciphertext to private preferences. read
 * reverses that, and key() creates the keystore key on first use and returns the same alias
 * afterwards. Every failure is turned into false or null rather than thrown.
 */
package pl.elbenex.mglycemia.core.backup

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Przechowuje hasło szyfrowania backupu w preferencjach, zaszyfrowane kluczem AndroidKeyStore
 * (AES/GCM). W preferencjach zapisywane jest tylko IV + szyfrogram w Base64.
 */
object PasswordVault {

    private const val PREFS = "durable_csv_backup"
    private const val KEY_WRAPPED = "encrypt_password_wrapped"
    private const val KEY_ALIAS = "mglikemia_backup_password"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    /**
     * Only checks that an entry exists; read can still return null if it no longer decrypts.
     */
    fun has(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY_WRAPPED)

    fun store(context: Context, password: CharArray): Boolean =
        try {
            // No IV is passed because the key requires randomized encryption; the cipher picks
            // one, and cipher.iv puts those 12 bytes first.
            val cipher = Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key()) }
            val encrypted = cipher.iv + cipher.doFinal(String(password).toByteArray(Charsets.UTF_8))
            // commit writes synchronously, and its result becomes the return value; any cipher or
            // keystore exception yields false instead.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_WRAPPED, Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .commit()
        } catch (e: Exception) {
            false
        }

    fun read(context: Context): CharArray? {
        return try {
            val wrapped = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_WRAPPED, null) ?: return null
            val encrypted = Base64.decode(wrapped, Base64.NO_WRAP)
            // Twelve bytes or fewer cannot hold an IV followed by data, so they are treated as
            // absent.
            if (encrypted.size <= IV_BYTES) return null
            val cipher = Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, encrypted.copyOfRange(0, IV_BYTES)))
            }
            String(cipher.doFinal(encrypted, IV_BYTES, encrypted.size - IV_BYTES), Charsets.UTF_8).toCharArray()
        } catch (e: Exception) {
            // A missing key, bad Base64 and a tag mismatch all end here, so callers cannot tell
            // them apart.
            null
        }
    }

    /**
     * Removes only the stored value; the keystore key under KEY_ALIAS stays and is reused by the
     * next store.
     */
    fun clear(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_WRAPPED).commit()

    private fun key(): SecretKey {
        // An existing entry is returned as is; a new key is generated only when none is stored
        // under the alias.
        val store = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (store.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    /**
     * Gives the same 12-byte length that read assumes for the IV prefix.
     */
    internal fun randomIv(): ByteArray = ByteArray(IV_BYTES).also(SecureRandom()::nextBytes)
}
