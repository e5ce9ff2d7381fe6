/*
 * Converts and formats glucose and settings numbers, always using a dot as the decimal separator
 * whatever the device locale.
 */
package pl.elbenex.mglycemia.ui.settings

import java.util.Locale

import kotlin.math.roundToInt

import pl.elbenex.mglycemia.GlucoseUnit

private const val MGDL_PER_MMOL = 18.0182

fun formatSettingNumber(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else String.format(Locale.US, "%.1f", value)

fun formatThreshold(mgDl: Int, unit: GlucoseUnit): String =
    if (unit == GlucoseUnit.MMOL) String.format(Locale.US, "%.1f", mgDl / MGDL_PER_MMOL) else mgDl.toString()

/**
 * Rounds to the nearest mg/dL, e.g. 5.5 mmol/L gives 99.1, hence 99.
 */
fun toMgDl(value: Double, unit: GlucoseUnit): Int =
    if (unit == GlucoseUnit.MMOL) (value * MGDL_PER_MMOL).roundToInt() else value.roundToInt()
