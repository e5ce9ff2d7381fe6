/*
 * Supplies readable text colors for the semantic glucose, accent and status colors. In dark theme
 * each getter returns the base color unchanged, and in light theme it returns a fixed light-theme
 * shade. textColorFor lets callers pass the color they already draw with and get its text variant
 * back.
 */
package pl.elbenex.mglycemia.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val GlucoseInRangeText: Color
    @Composable get() = if (rememberThemeDark()) GlucoseInRange else Color(0xFF047857)

val GlucoseHighText: Color
    @Composable get() = if (rememberThemeDark()) GlucoseHigh else Color(0xFFB45309)

val GlucoseLowText: Color
    @Composable get() = if (rememberThemeDark()) GlucoseLow else Color(0xFFB91C1C)

val GlucoseVeryLowText: Color
    @Composable get() = if (rememberThemeDark()) GlucoseVeryLow else Color(0xFF991B1B)

val GlucoseVeryHighText: Color
    @Composable get() = if (rememberThemeDark()) GlucoseVeryHigh else Color(0xFF9A3412)

val AccentCyanText: Color
    @Composable get() = if (rememberThemeDark()) AccentCyan else Color(0xFF0E7490)

val StatusConnectedText: Color
    @Composable get() = if (rememberThemeDark()) StatusConnected else Color(0xFF047857)

val StatusConnectingText: Color
    @Composable get() = if (rememberThemeDark()) StatusConnecting else Color(0xFFB45309)

val StatusErrorText: Color
    @Composable get() = if (rememberThemeDark()) StatusError else Color(0xFFB91C1C)

@Composable
fun textColorFor(color: Color): Color = when (color) {
    // Matching uses Color equality. Status colors reuse the glucose text shades: connected maps to
    // in-range, connecting to high, and error to low. Any color not listed here is returned
    // unchanged by the else branch.
    GlucoseInRange, StatusConnected -> GlucoseInRangeText
    GlucoseHigh, StatusConnecting -> GlucoseHighText
    GlucoseLow, StatusError -> GlucoseLowText
    GlucoseVeryLow -> GlucoseVeryLowText
    GlucoseVeryHigh -> GlucoseVeryHighText
    AccentCyan -> AccentCyanText
    else -> color
}
