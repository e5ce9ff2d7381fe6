/*
 * Immutable bundle of threshold, reservoir, sensor, link, alert and sensitivity values;
 * offlineWarningMinutes defaults to 30 when omitted.
 */
package pl.elbenex.mglycemia.ui.settings

import pl.elbenex.mglycemia.Thresholds

data class ValidatedSettings(
    val thresholds: Thresholds,
    val reservoirUnits: Double,
    val sensorMaxHours: Double,
    val staleLinkMinutes: Long,
    val alertRepeatMinutes: Long,
    val insulinSensitivity: Double,
    val offlineWarningMinutes: Long = 30L,
)
