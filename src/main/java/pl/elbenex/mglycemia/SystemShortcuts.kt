/*
 * Builds a list of labelled Intents that open Android system settings screens for fixing Bluetooth
 * pairing, app permissions, battery optimisation and notifications. The user-facing texts are
 * fixed Polish strings, not resources. The content of the list depends on the live Bluetooth
 * adapter state and the API level, so each call to all() may give a different list. alarmSettings
 * picks the most specific notification screen that the running Android version supports.
 */
package pl.elbenex.mglycemia

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object SystemShortcuts {

    data class Shortcut(val label: String, val detail: String, val intent: Intent)

    /**
     * The order in which entries are added is the order they are shown: a Bluetooth warning if
     * needed, then general settings, and ending with the network reset.
     */
    fun all(context: Context): List<Shortcut> = buildList {
        /**
         * This warning entry is added only when the adapter is off or cannot be queried, and it
         * opens the same screen as the entry after it.
         */
        if (!isBluetoothEnabled(context)) {
            add(
                Shortcut(
                    label = "Bluetooth jest wy\u0142\u0105czony. Otw\u00f3rz ustawienia",
                    detail = "Bez w\u0142\u0105czonego adaptera parowanie nie wystartuje.",
                    intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
                ),
            )
        }
        add(
            Shortcut(
                label = "Ustawienia Bluetooth",
                detail = "Tutaj usuwa si\u0119 stare wpisy pompy i sprawdza stan sparowania.",
                intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
            ),
        )
        add(
            Shortcut(
                label = "Wszystkie aplikacje (poka\u017c systemowe)",
                detail = "Aby wyczy\u015bci\u0107 dane aplikacji Bluetooth: menu \u22ee \u2192 Poka\u017c aplikacje systemowe \u2192 Bluetooth \u2192 Pami\u0119\u0107 \u2192 Wyczy\u015b\u0107.",
                intent = Intent(Settings.ACTION_APPLICATION_SETTINGS),
            ),
        )
        /**
         * The package: URI points the details screen at this app, not at another one.
         */
        val detailsIntent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        )
        add(
            Shortcut(
                label = "Uprawnienia i dane tej aplikacji",
                detail = "Powiadomienia, uprawnienia Bluetooth, wymuszone zatrzymanie.",
                intent = detailsIntent,
            ),
        )
        add(
            Shortcut(
                label = "Oszcz\u0119dzanie baterii",
                detail = "Wy\u0142\u0105cz optymalizacj\u0119 dla tej aplikacji, inaczej Doze usypia odczyty w tle.",
                intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
            ),
        )
        /**
         * Notification-settings actions and EXTRA_APP_PACKAGE need API 26, so on older devices
         * both notification entries are left out.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            add(
                Shortcut(
                    label = "Powiadomienia tej aplikacji",
                    detail = "Kana\u0142 statusu pompy i alerty glikemii.",
                    intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                ),
            )
            // The action is given as a raw string, and the detail text gives manual steps for one
            // vendor's menus.
            add(
                Shortcut(
                    label = "Ikona powiadomienia zamiast ikony aplikacji",
                    detail = "Samsung: Powiadomienia \u2192 Ustawienia zaawansowane \u2192 wy\u0142\u0105cz \u201ePoka\u017c ikon\u0119 aplikacji w powiadomieniach\u201d. Wtedy w pasku statusu pojawi si\u0119 ikona z aktualnym cukrem zamiast logo apki.",
                    intent = Intent("android.settings.NOTIFICATION_SETTINGS"),
                ),
            )
        }
        add(
            Shortcut(
                label = "Reset ustawie\u0144 sieciowych",
                detail = "Otwiera Ustawienia. Dalej: Og\u00f3lne zarz\u0105dzanie \u2192 Reset \u2192 Reset ustawie\u0144 sieciowych. Usuwa wszystkie parowania Bluetooth.",
                intent = Intent(Settings.ACTION_SETTINGS),
            ),
        )
    }

    /** Intent do systemowych ustawie\u0144 powiadomie\u0144 kana\u0142u alarm\u00f3w. */
    fun alarmSettings(context: Context, channelId: String?): Intent {
        // Tries the most specific screen first: a channel screen when a channelId is given on API
        // 26 or later, then the app-wide notification screen, and before API 26 the app details
        // screen.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelId != null ->
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            else ->
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                )
        }
    }

    /**
     * The adapter's enabled state may need a Bluetooth permission; any RuntimeException from that
     * query, SecurityException included, means "not enabled".
     */
    @SuppressLint("MissingPermission")
    private fun isBluetoothEnabled(context: Context): Boolean {
        return try {
            // The safe cast gives null when the service is missing, and a null adapter also counts
            // as disabled.
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.adapter?.isEnabled == true
        } catch (_: RuntimeException) {
            false
        }
    }
}
