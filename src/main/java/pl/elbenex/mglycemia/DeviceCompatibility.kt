/*
 * Holds the Android version, the BLE and peripheral support flags, and a three-level verdict.
 */
package pl.elbenex.mglycemia

data class DeviceCompatibility(
    val androidVersion: Int,
    val androidOk: Boolean,
    val bleSupported: Boolean,
    val peripheralSupported: Boolean,
    val verdict: Verdict,
) {
    enum class Verdict { SUPPORTED, LIMITED, UNSUPPORTED }
}
