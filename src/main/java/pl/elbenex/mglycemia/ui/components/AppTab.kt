/*
 * Enumerates the app's navigation tabs, each pairing a string resource id for its title with a
 * Material icon. Declaration order fixes each entry's ordinal and its position in entries, so
 * reordering constants changes that order.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

import pl.elbenex.mglycemia.R

enum class AppTab(val titleRes: Int, val icon: ImageVector) {
    DASHBOARD(R.string.nav_dashboard, Icons.Default.Home),
    ANALYTICS(R.string.tab_analytics, Icons.Default.Analytics),
    HISTORY(R.string.nav_history, Icons.Default.History),
    PUMP(R.string.nav_pump, Icons.Default.Bluetooth),
    SETTINGS(R.string.nav_settings, Icons.Default.Settings)
}
