/*
 * Checks a SettingsDraft of typed strings against fixed ranges and returns either
 * ValidatedSettings or one error category. Glucose fields are checked first, then the other
 * numeric fields, then threshold order. Thresholds end up in mg/dL whatever unit was used for
 * entry.
 */
package pl.elbenex.mglycemia.ui.settings

import pl.elbenex.mglycemia.GlucoseUnit
import pl.elbenex.mglycemia.Thresholds
import pl.elbenex.mglycemia.ui.components.MGDL_PER_MMOL

sealed interface SettingsValidation {
    data class Valid(val settings: ValidatedSettings) : SettingsValidation
    data class Invalid(val reason: SettingsError) : SettingsValidation

    enum class SettingsError { GLUCOSE_RANGE, ALARM_RANGE, ORDER }

    companion object {
        fun validate(draft: SettingsDraft, unit: GlucoseUnit): SettingsValidation {
            // Zakres glukozy 20–600 mg/dL, przeliczony na wybraną jednostkę.
            val (min, max) = if (unit == GlucoseUnit.MMOL) 20.0 / MGDL_PER_MMOL to 600.0 / MGDL_PER_MMOL else 20.0 to 600.0
            // Accepts a decimal comma, so " 5,5 " becomes 5.5. Blank, non-numeric, infinite or NaN
            // input, or a value outside lo..hi inclusive, gives null.
            fun parse(s: String, lo: Double, hi: Double): Double? =
                s.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it in lo..hi }

            val ul = parse(draft.urgentLow, min, max)
            val l = parse(draft.low, min, max)
            val h = parse(draft.high, min, max)
            val uh = parse(draft.urgentHigh, min, max)
            // In mmol/L the allowed range is about 1.11 to 33.30, matching 20 to 600 mg/dL.
            if (ul == null || l == null || h == null || uh == null) return Invalid(SettingsError.GLUCOSE_RANGE)

            val units = parse(draft.reservoirUnits, 5.0, 50.0)
            val sensor = parse(draft.sensorMaxHours, 24.0, 336.0)
            val stale = parse(draft.staleLinkMinutes, 30.0, 45.0)
            val repeat = parse(draft.alertRepeatMinutes, 1.0, 60.0)
            val sensitivity = parse(draft.insulinSensitivity, 10.0, 150.0)
            val offline = parse(draft.offlineWarningMinutes, 5.0, 180.0)
            if (units == null || sensor == null || stale == null || repeat == null || sensitivity == null || offline == null) {
                return Invalid(SettingsError.ALARM_RANGE)
            }

            val t = Thresholds(toMgDl(l, unit), toMgDl(h, unit), toMgDl(ul, unit), toMgDl(uh, unit))
            // Compared after rounding to whole mg/dL. Urgent levels may equal their neighbours,
            // but low must stay strictly below high, so low 180 with high 180 fails.
            if (!(t.urgentLow <= t.low && t.low < t.high && t.high <= t.urgentHigh)) {
                return Invalid(SettingsError.ORDER)
            }
            // The minute fields are truncated by toLong, so 1.9 becomes 1. Reservoir units, sensor
            // hours and sensitivity keep their fractions.
            return Valid(
                ValidatedSettings(
                    thresholds = t,
                    reservoirUnits = units,
                    sensorMaxHours = sensor,
                    staleLinkMinutes = stale.toLong(),
                    alertRepeatMinutes = repeat.toLong(),
                    insulinSensitivity = sensitivity,
                    offlineWarningMinutes = offline.toLong(),
                ),
            )
        }
    }
}
