/*
 * Wraps content in MaterialTheme with one of two fixed color schemes and AppTypography, and makes
 * the system status bar match the chosen scheme. The darkTheme flag picks the scheme. After
 * composition, a side effect paints the status bar with that scheme's background color. It also
 * sets the status bar icon appearance, so icons stay readable on the light or dark background.
 */
package pl.elbenex.mglycemia.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

// --- DARK (ciemny motyw) ---
private val DarkColorScheme = darkColorScheme(
    primary = AccentCyan,
    onPrimary = Color.Black,
    primaryContainer = Color(0xFF121824),
    onPrimaryContainer = DarkTextPrimary,
    secondary = AccentMedical,
    onSecondary = Color.Black,
    background = Color.Black,
    onBackground = DarkTextPrimary,
    surface = Color(0xFF090D14),
    onSurface = DarkTextPrimary,
    surfaceVariant = Color(0xFF141C28),
    onSurfaceVariant = DarkTextSecondary,
    outline = Color(0xFF222F42)
)

// --- LIGHT (jasny “medical-grade”) ---
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF0E7490),
    onPrimary = LightSurface,
    primaryContainer = LightSurfaceElevated,
    onPrimaryContainer = LightTextPrimary,
    secondary = AccentMedical,
    onSecondary = LightSurface,
    background = LightBackground,
    onBackground = LightTextPrimary,
    surface = LightSurface,
    onSurface = LightTextPrimary,
    surfaceVariant = LightSurfaceElevated,
    onSurfaceVariant = LightTextSecondary,
    outline = LightBorder
)

/**
 * darkTheme defaults to the system setting, which ignores the stored ThemePrefs choice. Callers
 * that honour it must pass rememberThemeDark().
 */
@Composable
fun MGlycemiaTheme(
    // domyślnie: jak system (możesz wymusić false/true jeśli chcesz ręcznie przełączać)
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colors = if (darkTheme) DarkColorScheme else LightColorScheme
    val view = LocalView.current

    // In edit mode, such as a layout preview, there is no real activity window to style, so the
    // status bar work is skipped.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition. A theme switch therefore repaints
        // the status bar and resets its icon style.
        SideEffect {
            // If the view's context is not an Activity, the safe cast gives null and the status
            // bar is left as it was.
            val activity = view.context as? android.app.Activity
            activity?.window?.let { window ->
                window.statusBarColor = colors.background.toArgb()
                // A light status bar appearance asks for dark icons. It is enabled only in light
                // theme, so dark theme keeps light icons on its black background.
                WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
            }
        }
    }

    MaterialTheme(
        colorScheme = colors,
        typography = AppTypography,
        content = content
    )
}
