/*
 * Reads the snooze length and the reason from the intent extras and passes the minutes to the app
 * controller. The toast shows the value the controller returns, not the requested one. Nothing
 * happens if the application is not a PumpApp or has no controller.
 */
package pl.elbenex.mglycemia

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

/**
 * Obsługa akcji "Wycisz" z powiadomienia alarmu: wycisza alerty w kontrolerze,
 * usuwa aktywne powiadomienie i pokazuje toast z czasem wyciszenia.
 */
class AlertSnoozeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_SNOOZE_ALERT) return
        // Defaults to 15 minutes when the extra is absent.
        val minutes = intent.getLongExtra(EXTRA_MINUTES, 15L)
        val isCarbsReason = intent.getBooleanExtra(EXTRA_REASON_CARBS, false)
        val app = context.applicationContext as? PumpApp ?: return
        val controller = app.controller ?: return
        val snoozedMinutes = controller.snoozeAlerts(minutes)
        // Kasuje aktywne powiadomienie alarmu (ID 1000).
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)
            ?.cancel(AlertManager.ALERT_NOTIFICATION_ID)
        // The snooze and the cancel have already run, so an error while building or showing the
        // toast is only swallowed.
        try {
            val message = if (isCarbsReason) {
                // The returned Long is truncated to Int for the format argument.
                context.getString(R.string.alert_carbs_snoozed_toast, snoozedMinutes.toInt())
            } else {
                context.getString(R.string.alert_snoozed_toast, snoozedMinutes.toInt())
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    companion object {
        const val ACTION_SNOOZE_ALERT = "pl.elbenex.mglycemia.action.SNOOZE_ALERT"
        const val EXTRA_MINUTES = "extra_minutes"
        const val EXTRA_REASON_CARBS = "extra_reason_carbs"
    }
}
