/*
 * Identifies the pump model from a BLE advertised name by matching known prefixes, ignoring case
 * and extra whitespace, and falls back to UNKNOWN; hasScreen is null when the model is unknown.
 */
package pl.elbenex.mglycemia.core.domain.model

/**
 * Tandem pump family identified from BLE advertising names.
 */
enum class TandemPumpModel(
    val displayName: String,
    val hasScreen: Boolean?,
) {
    TSLIM_X2(displayName = "t:slim X2", hasScreen = true),
    MOBI(displayName = "Mobi", hasScreen = false),
    UNKNOWN(displayName = "Unknown Tandem Pump", hasScreen = null),
    ;

    companion object {
        fun fromAdvertisedName(name: String?): TandemPumpModel {
            // A null name yields UNKNOWN; "  tslim   X2 ab" becomes "tslim X2 ab" and matches
            // TSLIM_X2.
            val normalized = name
                ?.trim()
                ?.replace(Regex("\\s+"), " ")
                ?: return UNKNOWN

            return when {
                normalized.startsWith("tslim X2", ignoreCase = true) -> TSLIM_X2
                normalized.startsWith("t:slim X2", ignoreCase = true) -> TSLIM_X2
                normalized.startsWith("Tandem Mobi", ignoreCase = true) -> MOBI
                else -> UNKNOWN
            }
        }
    }
}
