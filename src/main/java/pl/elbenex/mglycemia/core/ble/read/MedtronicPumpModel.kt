/*
 * Maps a pump's feature bit flags to one of three pump models or UNKNOWN, and tells which therapy
 * features each model supports.
 */
package pl.elbenex.mglycemia.core.ble.read

enum class MedtronicPumpModel {
    MINIMED_680G,
    MINIMED_770G,
    MINIMED_780G,
    UNKNOWN;

    /**
     * UNKNOWN gets false here and in the property below.
     */
    val supportsSmartGuard: Boolean
        get() = this == MINIMED_770G || this == MINIMED_780G

    val supportsAutoCorrectionBolus: Boolean
        get() = this == MINIMED_780G

    companion object {
        private const val HCL_FEATURE_SUPPORTED: Long = 0x10000000L
        private const val SMART_SETTINGS_SUPPORTED: Long = 0x20000000L

        // No HCL support means a 680G; HCL with smart settings means a 780G, otherwise a 770G.
        fun fromFeatureFlags(featureFlags: Long): MedtronicPumpModel {
            // Without this check, zero would count as "no HCL" and be reported as a 680G.
            if (featureFlags == 0L) return UNKNOWN
            return if (featureFlags and HCL_FEATURE_SUPPORTED == 0L) {
                MINIMED_680G
            } else if (featureFlags and SMART_SETTINGS_SUPPORTED != 0L) {
                // For example, 0x30000000 has both bits set and gives MINIMED_780G, while
                // 0x10000000 alone gives MINIMED_770G.
                MINIMED_780G
            } else {
                MINIMED_770G
            }
        }
    }
}
