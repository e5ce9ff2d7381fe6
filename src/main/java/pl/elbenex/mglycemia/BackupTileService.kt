/*
 * Quick Settings tile that starts a backup in the background from one tap. Both onStartListening
 * and onClick refresh the tile from the controller's current backup status. When no folder is set,
 * onClick sends the user to the dashboard. Otherwise it runs backupNow on the IO dispatcher inside
 * a main-thread scope that outlives the tile's binding.
 */
package pl.elbenex.mglycemia

import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Kafelek szybkich ustawien dla kopii zapasowej. Tap wykonuje kopie w tle,
 * bez otwierania UI. Jesli backup nie jest skonfigurowany (nie ma folderu),
 * tap otwiera dashboard zeby uzytkownik wybral miejsce.
 */
class BackupTileService : TileService() {

    /**
     * Main-thread scope that owns the tile's backup coroutines. It is not cancelled when the tile
     * unbinds, so a backup it started runs to its end.
     */
    private val scope = MainScope()

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()
        val app = applicationContext as? PumpApp
        val controller = app?.controller
        val folder = controller?.state?.value?.backupStatus?.folderLabel
        // A missing PumpApp or controller is handled the same way as a folder that is not set.
        if (controller == null || folder.isNullOrBlank()) {
            // Nie skonfigurowane — daj uzytkownikowi wybor folderu w UI.
            android.widget.Toast
                .makeText(this, getString(R.string.tile_backup_nofolder), android.widget.Toast.LENGTH_SHORT)
                .show()
            val intent = Intent(this, PumpDashboardActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a service context. CLEAR_TOP
                // brings an existing dashboard forward by clearing the activities above it.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
            return
        }
        android.widget.Toast
            .makeText(this, getString(R.string.tile_backup_running), android.widget.Toast.LENGTH_SHORT)
            .show()
        scope.launch {
            try {
                withContext(Dispatchers.IO) { controller.backupNow() }
            } catch (e: Exception) {
                // Only the exception class name is logged, and the user sees no failure message.
                controller.logDiagnostic("tile backup failed: ${e.javaClass.simpleName}")
            }
        }
        // This runs right after launch, before the backup finishes, so the tile shows the folder
        // status as it was at tap time.
        updateTileState()
    }

    private fun updateTileState() {
        // qsTile is null while the tile is not bound, so there is nothing to update.
        val tile = qsTile ?: return
        val app = applicationContext as? PumpApp
        val controller = app?.controller
        val folder = controller?.state?.value?.backupStatus?.folderLabel
        tile.state = if (folder.isNullOrBlank()) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        tile.label = getString(R.string.tile_backup_label)
        // The tile is active only when the folder label is not blank. Tile subtitles need Android
        // Q or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.subtitle = folder ?: getString(R.string.tile_backup_nofolder_short)
        }
        tile.updateTile()
    }
}
