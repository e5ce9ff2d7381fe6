package pl.elbenex.mglycemia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Asks the controller to post the daily summary when the daily summary action arrives.
 * Failures are swallowed.
 */
class DailySummaryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_DAILY_SUMMARY) return
        val app = context.applicationContext as? PumpApp ?: return
        runCatching { app.controller.postDailySummaryNow() }
    }

    companion object {
        const val ACTION_DAILY_SUMMARY = "pl.elbenex.mglycemia.action.DAILY_SUMMARY"
    }
}
