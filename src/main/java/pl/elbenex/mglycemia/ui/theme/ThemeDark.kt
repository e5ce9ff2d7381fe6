/*
 * Gives Compose the effective dark-theme flag: the user's stored override when there is one,
 * otherwise the system setting. It suits MGlycemiaTheme's darkTheme argument.
 */
package pl.elbenex.mglycemia.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/**
 * isDark dla Compose, honorujący override z [ThemePrefs] (MODE_SYSTEM/pusty → systemowy motyw).
 * Wywoływane w composable — zwykłe isSystemInDarkTheme() w roots nie zna wyboru użytkownika.
 */
@Composable
fun rememberThemeDark(): Boolean {
    val ctx = LocalContext.current
    // MODE_LIGHT and MODE_DARK decide the result without consulting the system. Only MODE_SYSTEM
    // falls through to isSystemInDarkTheme().
    return ThemePrefs.darkOverride(ctx) ?: isSystemInDarkTheme()
}
