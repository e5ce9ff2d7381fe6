/*
 * Quick Settings tile that sends the latest reading to Nightscout through the app controller. If
 * the controller is missing or the send returns false, it opens the dashboard instead. The tile's
 * state and subtitle are rebuilt from the controller each time the tile becomes visible and after
 * a successful send.
 */
package pl.elbenex.mglycemia

import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.widget.Toast

/**
 * Quick Settings tile — the app's "quick button".
 * Tapping it pushes the most recent reading to Nightscout. If Nightscout
 * is not enabled, it opens the dashboard instead.
 * The subtitle shows the upload status.
 */
class NightscoutTileService : TileService() {

    /**
     * Called when the tile becomes visible, so the state shown is refreshed every time the panel
     * opens.
     */
    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()
        // The controller is reached only through a PumpApp application; any other application type
        // is treated the same as a failed send.
        val controller = (applicationContext as? PumpApp)?.controller
        if (controller != null && controller.sendLatestReadingToNightscout()) {
            toast(getString(R.string.tile_nightscout_sent))
            updateTileState()
        } else {
            toast(getString(R.string.tile_nightscout_disabled))
            // CLEAR_TOP reuses an existing dashboard instance, and NEW_TASK is needed because a
            // service has no activity task of its own.
            Intent(this, PumpDashboardActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }.also { startActivityAndCollapse(it) }
        }
    }

    private fun updateTileState() {
        // qsTile is null while the tile is not bound, so there is nothing to update.
        val tile = qsTile ?: return
        val controller = (applicationContext as? PumpApp)?.controller
        val enabled = controller?.isNightscoutEnabled() == true

        tile.state = if (enabled) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.tile_nightscout_label)
        // Tile.subtitle exists only from API 29 (Q); older devices show just the label and the
        // state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val lastUpload = controller?.state?.value?.nightscoutLastUpload
            tile.subtitle = when {
                !enabled -> getString(R.string.tile_nightscout_off)
                // A missing last upload, or one that is not ok, falls through to the idle text.
                lastUpload?.ok == true -> getString(R.string.tile_nightscout_ok)
                else -> getString(R.string.tile_nightscout_idle)
            }
        }
        // Nothing set above reaches the system UI until updateTile is called.
        tile.updateTile()
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}
