/*
 * Maps raw CGM sensor message codes 0x00 to 0x0E to named states, with UNKNOWN as the fallback.
 */
package pl.elbenex.mglycemia.core.ble.read

// Stan komunikatu CGM (Sensor Message).
enum class SensorMessageState(val raw: Int) {
    NO_MESSAGE(0x00),
    WAIT_TO_CALIBRATE(0x01),
    DO_NOT_CALIBRATE(0x02),
    CALIBRATION_REQUIRED(0x03),
    CALIBRATING(0x04),
    SEARCHING_FOR_SENSOR_SIGNAL(0x05),
    NO_SENSOR_SIGNAL(0x06),
    CHANGE_SENSOR(0x07),
    WARM_UP(0x08),
    SG_BELOW_LOWER_LIMIT(0x09),
    SG_ABOVE_UPPER_LIMIT(0x0A),
    GST_BATTERY_DEPLETED(0x0B),
    SENSOR_CONNECTED(0x0C),
    WAITING_WARM_UP(0x0D),
    NO_PAIRED_SENSOR(0x0E),
    UNKNOWN(-1);

    companion object {
        /**
         * 0x0F returns UNKNOWN, and so does -1, which matches UNKNOWN's own raw value.
         */
        fun from(raw: Int): SensorMessageState = entries.firstOrNull { it.raw == raw } ?: UNKNOWN
    }
}
