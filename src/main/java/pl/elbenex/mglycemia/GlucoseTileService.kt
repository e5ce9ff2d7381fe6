/*
 * Shows the latest glucose reading in a Quick Settings tile. Whenever the system starts listening,
 * the service makes sure the provider store exists, reads one row of timestamp, glucose, trend and
 * IOB through the content resolver, and writes the tile's state, label and subtitle. Other code
 * calls requestUpdate to make the system start listening again. A tap opens PumpDashboardActivity
 * and collapses the shade.
 */
package pl.elbenex.mglycemia

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import java.util.Locale
import kotlin.math.abs

/**
 * Quick Settings (notification-shade) tile that shows the current glucose reading + trend
 * right in the shade, without opening the app. Reads the latest reading from
 * GlympDataProvider. Tapping the tile opens the pump dashboard.
 */
class GlucoseTileService : TileService() {

    /** Asks the system to re-draw the tile. */
    companion object {
        fun requestUpdate(context: Context) {
            try {
                requestListeningState(
                    context.applicationContext,
                    ComponentName(
                        context.applicationContext,
                        GlucoseTileService::class.java,
                    ),
                )
            } catch (_: Exception) {
                // Ignored — the next onStartListening (shade open) repaints the tile anyway.
            }
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        updateTileState()
    }

    override fun onClick() {
        super.onClick()
        val intent = Intent(this, PumpDashboardActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The PendingIntent overload exists from API 34, and older releases use the deprecated
        // Intent overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(pendingIntent)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(intent)
        }
    }

    private fun updateTileState() {
        // qsTile is null when no tile is bound, and then nothing is updated.
        val tile = qsTile ?: return
        val ctx = applicationContext
        val usesMmol = ctx.getSharedPreferences("ui_settings", MODE_PRIVATE)
            .getString("unit", "mgdl") == "mmol"

        // Make sure the provider's backing store exists before querying it.
        GlympDataProvider.ensureStore(ctx)
        val uri = GlympDataProvider.readingUri()

        var tsMs: Long? = null
        var mgDl: Int? = null
        var trend: String? = null
        var iob: Double? = null
        ctx.contentResolver.query(
            uri,
            arrayOf(
                "ts_ms",
                "glucose",
                "trend",
                "iob",
            ),
            null,
            null,
            null,
        )?.use { c ->
            if (c.moveToFirst()) {
                // Column indexes follow the projection order. If the query returns null or the
                // cursor is empty, all four values stay null.
                tsMs = if (c.isNull(0)) null else c.getLong(0)
                mgDl = if (c.isNull(1)) null else c.getInt(1)
                trend = if (c.isNull(2)) null else c.getString(2)
                iob = if (c.isNull(3)) null else c.getDouble(3)
            }
        }

        val value = mgDl
        // A missing or non-positive glucose value produces an inactive tile with the default label
        // and a "--" subtitle.
        if (value == null || value <= 0) {
            tile.state = Tile.STATE_INACTIVE
            tile.label = getString(R.string.quick_settings_tile_label)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                tile.subtitle = "--"
            }
        } else {
            val arrow = trendArrow(trend)
            // 180 mg/dL ÷ 18.0156 ≈ 9.99, which the one-decimal format in the device locale shows
            // as "10.0".
            val display = if (usesMmol) String.format(Locale.getDefault(), "%.1f", value / 18.0156) else value.toString()
            val unit = if (usesMmol) "mmol/L" else "mg/dL"

            tile.state = Tile.STATE_ACTIVE
            // trim removes the trailing space when there is no arrow.
            tile.label = (display + " " + arrow).trim()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val ts = tsMs
                // A missing timestamp counts as 0 minutes, and a future one gives a negative
                // value; both show as now. A reading 150 000 ms old shows as 2 minutes.
                val minutesAgo = if (ts != null) (System.currentTimeMillis() - ts) / 60000L else 0L
                val timeStr = if (minutesAgo < 1) getString(R.string.widget_time_now) else getString(R.string.widget_time_mins, minutesAgo.toInt())

                // The abs comparison is false for NaN and infinite values, so only a finite
                // positive IOB is appended.
                val iobStr = if (iob != null && abs(iob!!) <= Double.MAX_VALUE && iob!! > 0.0) " · ${getString(R.string.widget_iob, iob!!)}" else ""
                tile.subtitle = "$unit · $timeStr$iobStr"
            }
        }
        tile.updateTile()
    }

    /**
     * Trend names come from the provider's text column. Null or any unrecognized name gives no
     * arrow, and each double trend becomes two arrow characters.
     */
    private fun trendArrow(trend: String?): String = when (trend) {
        "DOUBLE_UP" -> "\u2191\u2191"
        "SINGLE_UP" -> "\u2191"
        "FORTY_FIVE_UP" -> "\u2197"
        "FLAT" -> "\u2192"
        "FORTY_FIVE_DOWN" -> "\u2198"
        "SINGLE_DOWN" -> "\u2193"
        "DOUBLE_DOWN" -> "\u2193\u2193"
        else -> ""
    }
}
