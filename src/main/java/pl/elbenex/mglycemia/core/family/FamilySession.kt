/*
 * Packs one family membership into a single newline-joined string and parses it back: the bearer
 * token, email, family id, role and the keyring's bytes. encode writes eight fields in a fixed
 * order and base64-encodes the three byte arrays with b64. decode reads the fields back by
 * position, and any parse failure comes back as null rather than as an exception.
 */
package pl.elbenex.mglycemia.core.family

import java.util.Base64

/**
 * A bearer token plus the family's E2E keyring for one membership.
 *
 * It can be exported as one opaque string (see [encode] / [decode]). That string contains the raw
 * family data key and the HPKE private key, so it must be treated exactly like a password.
 */
data class FamilySession(
    val token: String,
    val email: String,
    val familyId: String,
    val role: Role,
    val keyring: FamilyKeyring,
) {
    /**
     * Stored by its enum name, so renaming a constant makes strings that were already encoded
     * decode to null.
     */
    enum class Role { OWNER, GUARDIAN }

    /**
     * Serialize to newline-separated fields. The dataKey and HPKE keys are raw bytes, so each is
     * standard-base64'd into its own field; the base64 alphabet never contains the newline delimiter.
     */
    fun encode(): String = listOf(
        token,
        email,
        familyId,
        role.name,
        keyring.keyId,
        b64(keyring.dataKey),
        b64(keyring.hpkePrivateKey),
        b64(keyring.hpkePublicKey),
    ).joinToString("\n")

    companion object {
        // Must equal the number of fields that encode joins; decode rejects any other count.
        private const val FIELD_COUNT = 8

        /**
         * Parse a string produced by [encode], or null when it is not one at all (wrong field count,
         * blank token/familyId/keyId, unknown role, or a non-base64 key field).
         */
        fun decode(raw: String?): FamilySession? {
            if (raw == null) return null
            val parts = raw.split('\n')
            // A field that itself holds a newline raises the split count above eight, so such a
            // string decodes to null.
            if (parts.size != FIELD_COUNT) return null

            return try {
                val token = parts[0]
                val email = parts[1]
                val familyId = parts[2]
                val role = parts[3]
                val keyId = parts[4]
                val dataKey = parts[5]
                val hpkePrivateKey = parts[6]
                val hpkePublicKey = parts[7]

                // Email is not checked, so a blank email is still accepted.
                if (token.isBlank() || familyId.isBlank() || keyId.isBlank()) return null

                FamilySession(
                    token = token,
                    email = email,
                    familyId = familyId,
                    role = Role.valueOf(role),
                    keyring = FamilyKeyring(
                        keyId = keyId,
                        dataKey = fromBase64(dataKey, "dataKey"),
                        hpkePrivateKey = fromBase64(hpkePrivateKey, "hpkePrivateKey"),
                        hpkePublicKey = fromBase64(hpkePublicKey, "hpkePublicKey"),
                    ),
                )
            } catch (e: IllegalArgumentException) {
                // fromBase64 wraps a corrupt key field; Role.valueOf throws this too (an unknown role).
                // Either way the string is not one we can use.
                null
            }
        }

        fun b64(value: ByteArray): String = Base64.getEncoder().encodeToString(value)

        fun fromBase64(value: String, field: String): ByteArray = try {
            Base64.getDecoder().decode(value)
        } catch (error: IllegalArgumentException) {
            // Rethrown with the field name so the message says which key field was corrupt; decode
            // catches it and returns null.
            throw IllegalArgumentException("$field is not valid base64", error)
        }
    }
}
