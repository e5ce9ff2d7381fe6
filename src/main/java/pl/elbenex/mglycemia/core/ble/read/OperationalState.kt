/*
 * Maps raw pump service state codes to named states.
 */
package pl.elbenex.mglycemia.core.ble.read

// Stany serwisu pompy.
enum class OperationalState(val raw: Int) {
    UNDETERMINED(0x0F),
    OFF(0x33),
    STANDBY(0x3C),
    PREPARING(0x55),
    PRIMING(0x5A),
    WAITING(0x66),
    READY(0x96),
    UNKNOWN(-1);

    companion object {
        /**
         * Scans the entries in order, and any code not listed, such as 0x00, yields UNKNOWN.
         */
        fun from(raw: Int): OperationalState = entries.firstOrNull { it.raw == raw } ?: UNKNOWN
    }
}
