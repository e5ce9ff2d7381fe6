/*
 * Maps raw therapy control codes to named pump run states.
 */
package pl.elbenex.mglycemia.core.ble.read

// Stany kontroli terapii i pracy pompy.
enum class TherapyControlState(val raw: Int) {
    UNDETERMINED(0x0F),
    STOP(0x33),
    PAUSE(0x3C),
    RUN(0x55),
    UNKNOWN(-1);

    companion object {
        /**
         * Any code not listed, such as 0x00, returns UNKNOWN.
         */
        fun from(raw: Int): TherapyControlState = entries.firstOrNull { it.raw == raw } ?: UNKNOWN
    }
}
