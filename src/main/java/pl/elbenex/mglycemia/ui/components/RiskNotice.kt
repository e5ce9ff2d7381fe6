/*
 * Stores in private SharedPreferences which risk-notice version the user accepted, under a single
 * key. After VERSION changes, isAccepted returns false while hasAcceptedAnyVersion still returns
 * true, so callers can tell a first-time user from one who must re-confirm.
 */
package pl.elbenex.mglycemia.ui.components

import android.content.Context

/**
 * Menedżer akceptacji informacji o ryzyku.
 *
 * Stan jest przechowywany w `SharedPreferences`.
 *
 * [accept] zapisuje konkretną wartość [VERSION]. Zmiana [VERSION]
 * unieważnia wszystkie poprzednie akceptacje i wymusza ponowne potwierdzenie.
 */
object RiskNotice {
    private const val PREFS = "risk_notice"
    private const val KEY_ACCEPTED_VERSION = "accepted_version"

    /** Wersja informacji o ryzyku obowiązująca w tym wydaniu. */
    const val VERSION = "2026-12-07"

    /**
     * Returns false when nothing is stored, because the null default never equals VERSION.
     */
    fun isAccepted(context: Context): Boolean {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_ACCEPTED_VERSION, null) == VERSION
    }

    /**
     * Czy użytkownik kiedykolwiek zaakceptował informacje o ryzyku
     * (niezależnie od wersji).
     */
    fun hasAcceptedAnyVersion(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ACCEPTED_VERSION, null) != null

    /**
     * apply writes to disk in the background but updates the in-memory preferences at once, so an
     * immediate isAccepted call already sees the change.
     */
    fun accept(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACCEPTED_VERSION, VERSION)
            .apply()
    }

    /** Unieważnia zapisaną akceptację. */
    fun revoke(context: Context) {
        // After removal, both isAccepted and hasAcceptedAnyVersion return false.
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_ACCEPTED_VERSION)
            .apply()
    }
}
