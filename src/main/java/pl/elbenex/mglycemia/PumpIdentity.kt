/*
 * Keeps one pump-facing local name per install in private preferences under local_name. localName
 * reads that value and, if it is missing or does not match the pattern, writes a fallback. rotate
 * always overwrites it with a new random name. Both paths go through persist, which commits
 * synchronously and returns the same string, and through generate, which draws the digits from
 * SecureRandom.
 */
package pl.elbenex.mglycemia

import android.content.Context
import android.content.SharedPreferences

import java.security.SecureRandom

/**
 * The local name this app uses toward the pump: `Mobile ` followed by six digits. Once generated it
 * is stored and reused, and it can be replaced on demand (see [rotate]).
 *
 * `Mobile ` + 6 digits = 13 characters.
 */
object PumpIdentity {

    private const val PREFIX = "Mobile "
    private const val DIGITS = 6

    /** Name kept for a pump that is already paired when no valid name is stored yet. */
    private const val LEGACY_NAME = "Mobile 000001"

    private const val PREFS = "pump_identity"
    private const val KEY_NAME = "local_name"

    /**
     * Our name for this pairing. A name already generated and saved is reused as-is regardless of
     * [paired]; otherwise a paired pump gets [LEGACY_NAME] and an unpaired one a fresh random name.
     */
    fun localName(context: Context, paired: Boolean): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_NAME, null)
        // A stored name is reused only if it matches the full pattern, so a corrupted or
        // hand-edited value is replaced rather than returned.
        if (stored != null && isValid(stored)) return stored
        // Whichever fallback is chosen is saved, so later calls return it even if paired has
        // changed since.
        return persist(prefs, if (paired) LEGACY_NAME else generate())
    }

    /** Replaces the stored name with a new random one that differs from the current one. */
    fun rotate(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The stored name, possibly null, is excluded so the new name always differs from it; with
        // nothing stored, only LEGACY_NAME is excluded.
        return persist(prefs, generate(excluding = prefs.getString(KEY_NAME, null)))
    }

    private fun persist(prefs: SharedPreferences, name: String): String {
        // commit(), not apply(): the name is written synchronously before it is returned.
        prefs.edit().putString(KEY_NAME, name).commit()
        return name
    }

    /**
     * Whole-string match on the prefix and exactly six digits, so "Mobile 12345" and "Mobile
     * 0000012" fail; "Mobile 000000" passes, though generate never produces it.
     */
    internal fun isValid(name: String): Boolean =
        Regex("Mobile \\d{6}").matches(name)

    /**
     * Six zero-padded random digits after [PREFIX]. Never returns [excluding] nor [LEGACY_NAME].
     */
    internal fun generate(excluding: String? = null): String {
        val random = SecureRandom()
        var candidate: String
        do {
            // nextInt(999_999) gives 0..999998, and adding one gives 1..999999, so the all-zero
            // suffix never appears; 42 pads to "Mobile 000042". The loop draws again on a clash
            // with excluding or LEGACY_NAME.
            candidate = PREFIX + (random.nextInt(999_999) + 1).toString().padStart(DIGITS, '0')
        } while (candidate == excluding || candidate == LEGACY_NAME)
        return candidate
    }
}
