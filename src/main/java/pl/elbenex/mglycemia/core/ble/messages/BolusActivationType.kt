package pl.elbenex.mglycemia.core.ble.messages

/**
 * How a bolus was activated (IDD Bolus Activation Type). Unknown raw values map to [UNKNOWN].
 */
enum class BolusActivationType(val raw: Int) {
    UNDETERMINED(0x0F),
    MANUAL(0x33),
    RECOMMENDED(0x3C),
    MANUALLY_CHANGED_RECOMMENDED(0x55),
    COMMANDED(0x5A),
    UNKNOWN(-1);

    companion object {
        fun from(raw: Int): BolusActivationType = entries.firstOrNull { it.raw == raw } ?: UNKNOWN
    }
}
