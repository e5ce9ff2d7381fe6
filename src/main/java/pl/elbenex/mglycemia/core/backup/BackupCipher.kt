/*
 * Turns a CSV backup into a self-describing encrypted blob and back using a password. encrypt
 * checks the password, picks the KDF, and draws a fresh salt and IV. It writes them with the
 * iteration count into a fixed header and appends the AES/GCM output. decrypt reads the same
 * fields back from that header, so it derives the key with whichever KDF and count the blob was
 * made with. isEncrypted lets callers tell such blobs from plain CSV before calling decrypt.
 */
package pl.elbenex.mglycemia.core.backup

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Szyfrowanie backupu CSV hasłem.
 *
 * Format zaszyfrowanego backupu:
 *   magic "MGBK1" (5B) | kdfid (1B) | iterations (4B BE) | salt (16B) | iv (12B) | ciphertext+tag
 *
 * kdfid: 1 = PBKDF2WithHmacSHA1, 2 = PBKDF2WithHmacSHA256; w obu przypadkach klucz 256-bit.
 * Szyfr: AES-256/GCM, kluczem wyprowadzanym z hasła przez PBKDF2 (KDF i liczba iteracji zapisane w nagłówku,
 * więc odszyfrowanie nie zależy od wariantu wybranego przy eksporcie).
 */
object BackupCipher {

    /**
     * Compared as ASCII against the first five bytes of a blob; its length also shifts the offset
     * of every later header field.
     */
    const val MAGIC = "MGBK1"
    const val MIN_PASSWORD_LENGTH = 8

    private const val ITERATIONS = 120_000
    private const val SALT_BYTES = 16
    private const val IV_BYTES = 12
    private const val KEY_BITS = 256
    private const val TAG_BITS = 128
    private const val KDF_SHA1 = 1
    private const val KDF_SHA256 = 2
    /**
     * 5 + 1 + 4 + 16 + 12 = 38 bytes, so the salt starts at offset 10, the IV at 26 and the
     * ciphertext at 38.
     */
    const val HEADER_BYTES = MAGIC.length + 1 + 4 + SALT_BYTES + IV_BYTES

    /** Odrzuca hasło za krótkie (nie licząc białych znaków). */
    fun requirePassword(password: CharArray) {
        // Only non-whitespace characters count, so "abc def gh" (eight letters, two spaces) passes
        // while twelve spaces fail with IllegalArgumentException.
        require(password.count { !it.isWhitespace() } >= MIN_PASSWORD_LENGTH) { "Password too short" }
    }

    /**
     * A blob of exactly 38 bytes that starts with the magic counts as encrypted; decrypt then
     * fails at doFinal, because no GCM tag follows the header.
     */
    fun isEncrypted(blob: ByteArray): Boolean =
        blob.size >= HEADER_BYTES && String(blob, 0, MAGIC.length, Charsets.US_ASCII) == MAGIC

    /**
     * Szyfruje [csv] hasłem. Wynik = nagłówek + AES/GCM(csv).
     * Źródło losowości można podać z zewnątrz.
     */
    fun encrypt(csv: ByteArray, password: CharArray, random: SecureRandom = SecureRandom()): ByteArray {
        requirePassword(password)
        val kdfId = kdfId()
        // Salt and IV are drawn anew on every call, so the same CSV and password give different
        // output each time.
        val salt = ByteArray(SALT_BYTES).also(random::nextBytes)
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)

        val header = ByteArray(HEADER_BYTES)
        MAGIC.toByteArray(Charsets.US_ASCII).copyInto(header, 0)
        header[MAGIC.length] = kdfId.toByte()
        writeInt(header, MAGIC.length + 1, ITERATIONS)
        salt.copyInto(header, MAGIC.length + 1 + 4)
        iv.copyInto(header, MAGIC.length + 1 + 4 + SALT_BYTES)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, deriveKey(password, salt, kdfId, ITERATIONS), GCMParameterSpec(TAG_BITS, iv))
        }
        // doFinal appends the 16-byte GCM tag, so the result is 38 + csv.size + 16 bytes long.
        return header + cipher.doFinal(csv)
    }

    /**
     * Odszyfrowuje [blob]. Zły format, nieobsługiwany KDF lub zły nagłówek → [BackupPasswordException].
     * Złe hasło lub uszkodzony plik wykrywa tag GCM w `doFinal` → również [BackupPasswordException].
     */
    fun decrypt(blob: ByteArray, password: CharArray): ByteArray {
        if (!isEncrypted(blob)) throw BackupPasswordException("Not an MGBK1 backup")
        // Masked to 0..255 so that a byte with the high bit set is not read as negative; only ids
        // 1 and 2 get past the next check.
        val kdfId = blob[MAGIC.length].toInt() and 0xFF
        if (kdfId != KDF_SHA1 && kdfId != KDF_SHA256) throw BackupPasswordException("Unknown KDF")
        val iterations = readInt(blob, MAGIC.length + 1)
        // A stored count with the top bit set comes back negative from readInt and is rejected
        // here, as is zero.
        if (iterations <= 0) throw BackupPasswordException("Bad header")
        val salt = blob.copyOfRange(MAGIC.length + 1 + 4, MAGIC.length + 1 + 4 + SALT_BYTES)
        val iv = blob.copyOfRange(MAGIC.length + 1 + 4 + SALT_BYTES, HEADER_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, deriveKey(password, salt, kdfId, iterations), GCMParameterSpec(TAG_BITS, iv))
        }
        // Only failures from doFinal are mapped here: a wrong password and a changed byte both
        // surface as a tag mismatch.
        return try {
            cipher.doFinal(blob, HEADER_BYTES, blob.size - HEADER_BYTES)
        } catch (e: Exception) {
            throw BackupPasswordException("Wrong password or damaged file")
        }
    }

    /** KDF używany do eksportu: SHA-256, jeśli dostępny na tym urządzeniu, inaczej SHA-1 (nagłówek niesie wybór). */
    private fun kdfId(): Int = try {
        // Merely obtaining the factory is the probe; any exception, including an unsupported
        // algorithm, falls back to the SHA-1 id.
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256"); KDF_SHA256
    } catch (e: Exception) {
        KDF_SHA1
    }

    private fun deriveKey(password: CharArray, salt: ByteArray, kdfId: Int, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(password, salt, iterations, KEY_BITS)
        // Any id other than 2 selects SHA-1; decrypt has already rejected unknown ids before it
        // calls this.
        val alg = if (kdfId == KDF_SHA256) "PBKDF2WithHmacSHA256" else "PBKDF2WithHmacSHA1"
        return SecretKeySpec(SecretKeyFactory.getInstance(alg).generateSecret(spec).encoded, "AES")
    }

    /**
     * Big-endian: 120000 = 0x0001D4C0 is written as the bytes 00 01 D4 C0, which readInt turns
     * back into the same value.
     */
    private fun writeInt(target: ByteArray, offset: Int, value: Int) {
        target[offset] = (value ushr 24).toByte()
        target[offset + 1] = (value ushr 16).toByte()
        target[offset + 2] = (value ushr 8).toByte()
        target[offset + 3] = value.toByte()
    }

    /**
     * Each byte is masked with 0xFF before shifting, so D4 contributes 212 rather than a
     * sign-extended negative value.
     */
    private fun readInt(source: ByteArray, offset: Int): Int =
        ((source[offset].toInt() and 0xFF) shl 24) or ((source[offset + 1].toInt() and 0xFF) shl 16) or
            ((source[offset + 2].toInt() and 0xFF) shl 8) or (source[offset + 3].toInt() and 0xFF)
}
