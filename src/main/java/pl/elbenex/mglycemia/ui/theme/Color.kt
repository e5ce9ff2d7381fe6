/*
 * Shared color constants for the app theme: dark and light surface and text palettes, glucose
 * range colors, insulin bolus and basal colors, accents and connection status colors.
 */
package pl.elbenex.mglycemia.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is in 0xAARRGGBB form, and the leading FF makes every color fully opaque.
 */
val DarkBackground = Color(0xFF0C1017)
val DarkSurface = Color(0xFF151C28)
val DarkSurfaceElevated = Color(0xFF1E283A)
val DarkSurfaceSubtle = Color(0xFF101622)
val DarkBorder = Color(0xFF28354A)

val LightBackground = Color(0xFFF6F8FA)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceElevated = Color(0xFFF0F4F8)
val LightSurfaceSubtle = Color(0xFFE9EEF4)
val LightBorder = Color(0xFFE2E8F0)

val DarkTextPrimary = Color(0xFFF8FAFC)
val DarkTextSecondary = Color(0xFF94A3B8)
val DarkTextMuted = Color(0xFF64748B)

val LightTextPrimary = Color(0xFF0F172A)
val LightTextSecondary = Color(0xFF475569)
val LightTextMuted = Color(0xFF94A3B8)

val GlucoseVeryLow = Color(0xFFDC2626)
val GlucoseLow = Color(0xFFEF4444)
val GlucoseInRange = Color(0xFF10B981)
val GlucoseHigh = Color(0xFFF59E0B)
val GlucoseVeryHigh = Color(0xFFEA580C)

val InsulinBolus = Color(0xFF0284C7)
val InsulinBasal = Color(0xFF818CF8)

val AccentMedical = Color(0xFF0EA5E9)
val AccentCyan = Color(0xFF06B6D4)

/**
 * StatusConnected and StatusError have the same values as GlucoseInRange and GlucoseLow but are
 * separate constants, so editing one pair does not change the other.
 */
val StatusConnected = Color(0xFF10B981)
val StatusConnecting = Color(0xFFF59E0B)
val StatusDisconnected = Color(0xFF64748B)
val StatusError = Color(0xFFEF4444)
