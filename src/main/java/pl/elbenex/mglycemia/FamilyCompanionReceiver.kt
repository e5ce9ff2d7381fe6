package pl.elbenex.mglycemia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import pl.elbenex.mglycemia.core.domain.model.CgmTrend

/**
 * Receives shared CGM readings and hands them to the controller. Only acts when this app's role
 * is [PumpController.AppRole.FAMILY_COMPANION]; an unknown or missing trend falls back to FLAT.
 */
class FamilyCompanionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ReadingBroadcast.ACTION_READING_SHARED) {
            return
        }
        val app = context.applicationContext as? PumpApp ?: return
        if (app.controller.getAppRole() != PumpController.AppRole.FAMILY_COMPANION) {
            return
        }
        val glycemiaMgDl = intent.getIntExtra(ReadingBroadcast.EXTRA_GLYCEMIA_MGDL, -1)
        if (glycemiaMgDl < 0) {
            return
        }
        val trend =
            runCatching {
                CgmTrend.valueOf(intent.getStringExtra(ReadingBroadcast.EXTRA_TREND) ?: CgmTrend.FLAT.name)
            }.getOrDefault(CgmTrend.FLAT)
        // The timestamp may arrive either as a long array or as a single long.
        val atMillis = intent.getLongArrayExtra(ReadingBroadcast.EXTRA_AT_MILLIS)?.firstOrNull()
            ?: intent.getLongExtra(ReadingBroadcast.EXTRA_AT_MILLIS, System.currentTimeMillis())
        app.controller.acceptRemoteReading(glycemiaMgDl, trend, atMillis)
    }
}
