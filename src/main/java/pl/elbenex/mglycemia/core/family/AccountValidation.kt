/*
 * Validates and normalizes sign-up credentials; every check first runs the input through normalize
 * (NFKC), so emails, password lengths, email-in-password checks and confirmation matching all work
 * on the same canonical text. Each check returns the first problem found, or null when the value
 * passes.
 */
package pl.elbenex.mglycemia.core.family

import java.text.Normalizer
import java.util.Locale

/**
 * Pure, deterministic validation + normalization for account credentials.
 *
 * Emails are NFKC-normalized and trimmed before use; passwords are always measured and
 * matched on the NFKC-normalized form. No Android/framework dependencies.
 */
object AccountValidation {

    /**
     * Both bounds are inclusive and are compared against String.length of the normalized password,
     * which counts UTF-16 units: 10 passes, 9 is TOO_SHORT, 201 is TOO_LONG.
     */
    const val MIN_PASSWORD_LENGTH = 10
    const val MAX_PASSWORD_LENGTH = 200

    enum class EmailError { EMPTY, INVALID }
    enum class PasswordError { TOO_SHORT, TOO_LONG, CONTAINS_EMAIL }

    /** NFKC-normalize so visually-identical compatibility forms compare equal. */
    fun normalize(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKC)

    /** Validate an email for the auth form. Null when it looks valid. */
    fun emailError(raw: String): EmailError? {
        // Trimming after normalization also strips compatibility spaces that NFKC turns into
        // ordinary spaces, such as U+3000.
        val value = normalize(raw).trim()
        if (value.isEmpty()) return EmailError.EMPTY
        if (value.any { it.isWhitespace() }) return EmailError.INVALID
        val at = value.indexOf('@')
        // Must contain exactly one '@', have a non-empty local part, and a dotted domain.
        if (at <= 0 || at != value.lastIndexOf('@')) return EmailError.INVALID
        val local = value.substring(0, at)
        val domain = value.substring(at + 1)
        // domain is empty when '@' is the last character, as in "user@".
        if (local.isEmpty() || domain.isEmpty()) return EmailError.INVALID
        // Requires at least one interior dot with no empty labels: "u@host" lacks a dot, while
        // "u@.com", "u@com." and "u@a..com" have empty labels, so all four are INVALID.
        if (!domain.contains('.') || domain.startsWith('.') || domain.endsWith('.') || domain.contains("..")) {
            return EmailError.INVALID
        }
        return null
    }

    /**
     * Validate a password. Null when acceptable. Length is counted on the
     * NFKC-normalized value. A password that contains the email's local part
     * (case-insensitive) is rejected when that local part is long enough to be identifying.
     */
    fun passwordError(raw: String, email: String): PasswordError? {
        // Length is taken after normalization, so a compatibility character such as U+FB01 counts
        // as the two letters it expands to.
        val value = normalize(raw)
        if (value.length < MIN_PASSWORD_LENGTH) return PasswordError.TOO_SHORT
        if (value.length > MAX_PASSWORD_LENGTH) return PasswordError.TOO_LONG
        // If the email has no '@', substringBefore returns the whole string, which is then used as
        // the local part.
        val local = normalize(email).trim().substringBefore('@').lowercase(Locale.ROOT)
        if (local.length >= MIN_EMAIL_LOCAL_FOR_PASSWORD_CHECK && value.lowercase(Locale.ROOT).contains(local)) {
            return PasswordError.CONTAINS_EMAIL
        }
        return null
    }

    // Lowest email-local length treated as identifying enough to block as a password
    // substring.
    private const val MIN_EMAIL_LOCAL_FOR_PASSWORD_CHECK = 4

    /**
     * Compare two passwords in normalized form (for the create-vs-confirm mismatch UI).
     */
    fun passwordsMatch(raw: String, confirmation: String): Boolean =
        normalize(raw) == normalize(confirmation)
}
