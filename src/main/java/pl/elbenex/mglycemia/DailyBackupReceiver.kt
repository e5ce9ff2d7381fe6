package pl.elbenex.mglycemia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Runs the controller's scheduled backup when the daily backup action arrives. Failures are
 * swallowed.
 */
class DailyBackupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_DAILY_BACKUP) return
        val app = context.applicationContext as? PumpApp ?: return
        runCatching { app.controller.runScheduledBackup() }
    }

    companion object {
        const val ACTION_DAILY_BACKUP = "pl.elbenex.mglycemia.action.DAILY_BACKUP"
    }
}
