package pl.elbenex.mglycemia.ui.settings

// ── model formularza ─────────────────────────────────────────────────────────

data class SettingsDraft(
    val urgentLow: String = "", val low: String = "", val high: String = "", val urgentHigh: String = "",
    val reservoirUnits: String = "",
    val sensorMaxHours: String = "", val staleLinkMinutes: String = "",
    val alertRepeatMinutes: String = "",
    val insulinSensitivity: String = "",
    val offlineWarningMinutes: String = "30",
)
