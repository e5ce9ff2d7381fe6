package pl.elbenex.mglycemia.core.ble.messages

/**
 * Who set the delivered basal rate (IDD Basal Delivery Context). Unknown raw values map to
 * [UNKNOWN].
 */
enum class HistoryBasalDeliveryContext(val raw: Int) {
    UNDETERMINED(0x0F),
    DEVICE_BASED(0x33),
    REMOTE_CONTROL(0x3C),
    ARTIFICIAL_PANCREAS_CONTROLLER(0x55),
    UNKNOWN(-1);

    companion object {
        fun from(raw: Int): HistoryBasalDeliveryContext = entries.firstOrNull { it.raw == raw } ?: UNKNOWN
    }
}
