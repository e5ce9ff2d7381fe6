/*
 * Receives the poll and stale-check alarm broadcasts, briefly keeps the CPU awake, and passes the
 * work to the application's controller.
 */
package pl.elbenex.mglycemia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager

import timber.log.Timber

class PollWakeupReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Other actions are ignored here, including the daily summary and backup actions, which
        // are routed to their own receivers.
        if (action == ACTION_POLL_WAKEUP || action == ACTION_STALE_CHECK) {
            Timber.d("PollWakeupReceiver: %s", action)
            try {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                powerManager?.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "mglycemia:poll_wakeup"
                )?.apply {
                    // The lock is not reference-counted and carries a 45 s timeout, so it is held
                    // for at most 45 s after this call.
                    setReferenceCounted(false)
                    acquire(45_000L)
                }

                // If the application object is not a PumpApp, controller is null and neither
                // method is called.
                val controller = (context.applicationContext as? PumpApp)?.controller
                if (action == ACTION_STALE_CHECK) {
                    controller?.onStaleDataCheck()
                } else {
                    controller?.wakeAndPoll()
                }
            } catch (e: Exception) {
                Timber.w(e, "PollWakeupReceiver: błąd podczas wybudzania")
            }
        }
    }

    companion object {
        const val ACTION_POLL_WAKEUP = "pl.elbenex.mglycemia.action.POLL_WAKEUP"
        const val ACTION_STALE_CHECK = "pl.elbenex.mglycemia.action.STALE_CHECK"
    }
}
