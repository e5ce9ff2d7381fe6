/*
 * Stand-in for the maker's collector key: a public HPKE key made for this project, to which opt-in
 * diagnostics are sealed. Only the public half ships with the app; its private half is
 * stubs/diagnostics/dev_log_private_keyset.json, which the stand-in collector opens batches with.
 */
package pl.elbenex.mglycemia.core.diagnostics

import java.util.Base64

object DevLogKey {
    /** Tink public keyset (DHKEM X25519, HKDF-SHA256, AES-256-GCM), proto-serialized, Base64. */
    private const val PUBLIC_KEYSET_B64 =
        "CNftn6MDEnAKZAo0dHlwZS5nb29nbGVhcGlzLmNvbS9nb29nbGUuY3J5cHRvLnRpbmsuSHBrZVB1YmxpY0tleRIqEgYIARABGAIaIEmbbivTY37Q0ojR/7DtP70AmZK/F8QUK9ZTjJ9wMCF1GAMQARjX7Z+jAyAB"

    /** The public keyset bytes in Tink's proto keyset format, as FamilyCrypto.sealToRecipient takes them. */
    fun publicKeyset(): ByteArray = Base64.getDecoder().decode(PUBLIC_KEYSET_B64)
}
