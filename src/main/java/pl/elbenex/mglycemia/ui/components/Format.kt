/*
 * Formats glucose, unit labels, percentages and decimals using the configuration's first locale,
 * so decimal separators follow the app language.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.platform.LocalConfiguration
import java.util.Locale
import pl.elbenex.mglycemia.GlucoseUnit

/**
 * Dividing mg/dL by this gives mmol/L; 100 / 18.0182 ≈ 5.55, shown as 5.5.
 */
const val MGDL_PER_MMOL = 18.0182

fun unitLabel(unit: GlucoseUnit): String =
    if (unit == GlucoseUnit.MMOL) "mmol/L" else "mg/dL"

@Composable
@ReadOnlyComposable
fun appLocale(): Locale = LocalConfiguration.current.locales[0]

/** Format glucose (stored in mg/dL) into the currently selected [unit]. */
@Composable
@ReadOnlyComposable
fun formatGlucose(glucose: Int, unit: GlucoseUnit): String =
    if (unit == GlucoseUnit.MMOL) {
        "%.1f".format(appLocale(), glucose / MGDL_PER_MMOL)
    } else {
        // mg/dL values print as the stored integer, without locale grouping.
        glucose.toString()
    }

/**
 * The doubled percent sign emits a literal "%"; 12.345 with one decimal gives "12.3%".
 */
@Composable
@ReadOnlyComposable
fun formatPercent(percent: Double, decimals: Int = 1): String =
    "%.${decimals}f%%".format(appLocale(), percent)

@Composable
@ReadOnlyComposable
fun formatDecimal(value: Double, decimals: Int = 1): String =
    "%.${decimals}f".format(appLocale(), value)
