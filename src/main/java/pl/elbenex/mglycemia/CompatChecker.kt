/*
 * Classifies the device's Bluetooth LE support into a verdict and maps pump model strings to
 * display labels. Peripheral support is remembered in private preferences. Once an LE advertiser
 * has been seen with Bluetooth on, later checks count it as present even when Bluetooth is off.
 */
package pl.elbenex.mglycemia

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object CompatChecker {
    private const val PREFS_NAME = "device_compat_prefs"
    private const val KEY_PERIPHERAL_VERIFIED = "peripheral_verified"

    fun checkDevice(context: Context): DeviceCompatibility {
        val pm: PackageManager = context.packageManager
        val hasCentralFeature = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        val bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
        // The advertiser is only queried when the adapter is on. Otherwise, or when there is no
        // adapter, the stored flag decides.
        val hasActivePeripheral = if (bluetoothAdapter?.isEnabled == true && bluetoothAdapter.state == BluetoothAdapter.STATE_ON) {
            val advertiserAvailable = bluetoothAdapter.bluetoothLeAdvertiser != null
            if (advertiserAvailable) {
                prefs.edit().putBoolean(KEY_PERIPHERAL_VERIFIED, true).apply()
                true
            } else {
                prefs.getBoolean(KEY_PERIPHERAL_VERIFIED, false)
            }
        } else {
            prefs.getBoolean(KEY_PERIPHERAL_VERIFIED, false)
        }

        // Branch order matters: a device without the LE system feature is UNSUPPORTED whatever its
        // peripheral state.
        val verdict = when {
            !hasCentralFeature -> DeviceCompatibility.Verdict.UNSUPPORTED
            !hasActivePeripheral -> DeviceCompatibility.Verdict.LIMITED
            else -> DeviceCompatibility.Verdict.SUPPORTED
        }

        return DeviceCompatibility(
            androidVersion = Build.VERSION.SDK_INT,
            androidOk = true,
            bleSupported = hasCentralFeature,
            peripheralSupported = hasActivePeripheral,
            verdict = verdict
        )
    }

    /**
     * Checks run in order, so a model containing 1886 never reaches the generic MMT-1 branch. A
     * blank string yields unknown, and anything else is returned unchanged.
     */
    fun pumpLabel(model: String): String = when {
        model.contains("1886", ignoreCase = true) -> "780G"
        model.contains("1780", ignoreCase = true) || model.contains("1781", ignoreCase = true) -> "770G/680G"
        model.contains("MMT-1", ignoreCase = true) -> "700-series"
        model.isBlank() -> "unknown"
        else -> model
    }
}
