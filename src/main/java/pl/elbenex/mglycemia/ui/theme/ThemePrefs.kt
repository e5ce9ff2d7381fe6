/*
 * Reads and writes the theme mode in private SharedPreferences and converts it for two consumers.
 * Compose gets a nullable Boolean, and the View system gets an AppCompatDelegate night mode. Both
 * reads and writes clamp the value to the 0..2 range.
 */
package pl.elbenex.mglycemia.ui.theme

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * Theme-mode user preference (system / light / dark), stored in the "ui_settings" file under
 * "theme_mode_v1" with values 0=system, 1=light, 2=dark. Used by both the Compose UI
 * (rememberThemeDark) and the View-based system (via AppCompatDelegate).
 */
object ThemePrefs {
    const val MODE_SYSTEM = 0
    const val MODE_LIGHT = 1
    const val MODE_DARK = 2

    private const val KEY = "theme_mode_v1"

    /**
     * A missing key reads as MODE_SYSTEM. A stored value outside the range is clamped, so 5 reads
     * as MODE_DARK and -3 reads as MODE_SYSTEM.
     */
    fun get(context: Context): Int =
        context.getSharedPreferences("ui_settings", Context.MODE_PRIVATE)
            .getInt(KEY, MODE_SYSTEM).coerceIn(MODE_SYSTEM, MODE_DARK)

    /**
     * The mode is clamped before it is stored, so set(ctx, 7) stores MODE_DARK.
     */
    fun set(context: Context, mode: Int) {
        context.getSharedPreferences("ui_settings", Context.MODE_PRIVATE)
            .edit().putInt(KEY, mode.coerceIn(MODE_SYSTEM, MODE_DARK)).apply()
    }

    /**
     * Compose override: true=dark, false=light, null=follow the system theme.
     */
    fun darkOverride(context: Context): Boolean? = when (get(context)) {
        MODE_LIGHT -> false
        MODE_DARK -> true
        else -> null
    }

    /**
     * Applies the stored preference process-wide through AppCompatDelegate, so call it after set().
     */
    fun apply(context: Context) {
        AppCompatDelegate.setDefaultNightMode(compatMode(get(context)))
    }

    /**
     * Every value other than MODE_LIGHT or MODE_DARK, including MODE_SYSTEM, follows the system
     * night setting.
     */
    fun compatMode(mode: Int) = when (mode) {
        MODE_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
        MODE_DARK -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }
}
