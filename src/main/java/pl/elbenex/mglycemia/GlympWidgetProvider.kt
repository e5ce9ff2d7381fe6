/*
 * Shows the latest reading on three home-screen widget types (classic, clock and compact) through
 * one shared refresh routine. updateWidget() collects the placed widget IDs for all three
 * providers and reads the unit and threshold settings from the "ui_settings" preferences. It then
 * fetches one row from GlympDataProvider through the content resolver and turns each field into
 * display text with the private formatters. The same strings, colour and tap intent are pushed
 * into each widget's RemoteViews layout. ensureStore() has to run before the resolver query,
 * because the provider's store stays unset until then.
 */
package pl.elbenex.mglycemia

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class GlympWidgetProvider : AppWidgetProvider() {

    companion object {
        const val ACTION_WIDGET_REFRESH = "pl.elbenex.mglycemia.action.WIDGET_REFRESH"

        /**
         * Odczytuje z bazy ReadingStore ostatni odczyt i aktualizuje wszystkie
         * widżety (klasyczny, zegar, compact).
         */
        fun updateWidget(
            context: Context,
            appWidgetManager: AppWidgetManager? = null,
            appWidgetIds: IntArray? = null
        ) {
            val appContext = context.applicationContext
            // Falls back to the manager for the application context when none is passed; if that
            // is also null, nothing is drawn.
            val manager = appWidgetManager ?: AppWidgetManager.getInstance(appContext) ?: return
            val ids = manager.getAppWidgetIds(ComponentName(appContext, GlympWidgetProvider::class.java))
            val clockIds = manager.getAppWidgetIds(ComponentName(appContext, ClockGlucoseWidgetProvider::class.java))
            val compactIds = manager.getAppWidgetIds(ComponentName(appContext, CompactGlucoseWidgetProvider::class.java))
            // Stops before any preference or database work when no widget of any of the three
            // kinds is placed.
            if (ids.isEmpty() && clockIds.isEmpty() && compactIds.isEmpty()) return

            val prefs = appContext.getSharedPreferences("ui_settings", Context.MODE_PRIVATE)
            // Only the stored value "mmol" selects mmol/L; a missing or different value means
            // mg/dL.
            val isMmol = prefs.getString("unit", "mgdl") == "mmol"
            // Thresholds are in mg/dL regardless of the display unit; with the defaults
            // 55/70/180/250 (the controller's) they drive glucoseColorRes below.
            val tLow = prefs.getInt("low", 70)
            val tHigh = prefs.getInt("high", 180)
            val tUrLow = prefs.getInt("urgentLow", 55)
            val tUrHigh = prefs.getInt("urgentHigh", 250)

            // Zapewnij że store jest zainicjalizowany
            GlympDataProvider.ensureStore(appContext)
            
            // Odczyt ostatniego odczytu przez GlympDataProvider
            var tsMs: Long? = null
            var glucoseMgdl: Int? = null
            var trend: String? = null
            var iob: Double? = null
            var basal: Double? = null
            var basalAuto: Boolean? = null
            var reservoir: Double? = null
            var battery: Int? = null
            var delta: Int? = null

            val cr = appContext.contentResolver
            val uri = GlympDataProvider.readingUri()
            // The projection order, not the provider's own column order, sets the indices read
            // below, so index 3 is iob here; adding a column shifts the indices of every column
            // after it.
            cr.query(uri, arrayOf("ts_ms", "glucose", "trend", "iob", "basal", "basal_auto", "reservoir", "battery", "delta"), null, null, null)?.use {
                // An empty cursor or a null resolver result leaves every field null, so the
                // formatters show placeholders instead of stale values.
                if (it.moveToFirst()) {
                    if (!it.isNull(0)) tsMs = it.getLong(0)
                    if (!it.isNull(1)) glucoseMgdl = it.getInt(1)
                    if (!it.isNull(2)) trend = it.getString(2)
                    if (!it.isNull(3)) iob = it.getDouble(3)
                    if (!it.isNull(4)) basal = it.getDouble(4)
                    // The stored integer counts as automatic only when it equals 1; any other
                    // value is shown as manual.
                    if (!it.isNull(5)) basalAuto = (it.getInt(5) == 1)
                    if (!it.isNull(6)) reservoir = it.getDouble(6)
                    if (!it.isNull(7)) battery = it.getInt(7)
                    if (!it.isNull(8)) delta = it.getInt(8)
                }
            }

            // Formatowanie Wartości
            val glucoseTxt = formatGlucose(glucoseMgdl, isMmol)
            // The colour is picked from the raw mg/dL value, so switching to mmol/L never changes
            // which colour a reading gets.
            val colorRes = glucoseColorRes(glucoseMgdl, tUrLow, tLow, tHigh, tUrHigh)
            val color = ContextCompat.getColor(appContext, colorRes)
            val trendTxt = trendArrow(trend)
            val deltaTxt = formatDelta(delta, isMmol)
            val timeTxt = formatTime(appContext, tsMs)
            val iobTxt = formatInsulin(appContext, iob)
            val basalTxt = formatBasal(basal, basalAuto, glucoseMgdl)
            val resTxt = formatReservoir(reservoir)

            // Built once and shared by every widget instance of all three kinds.
            val pendingIntent = openAppIntent(appContext)

            // AKTUALIZUJ GŁÓWNY KAFELEK
            ids.forEach { widgetId ->
                val views = RemoteViews(appContext.packageName, R.layout.widget_glymp)
                views.setTextViewText(R.id.widgetGlucose, glucoseTxt)
                views.setTextColor(R.id.widgetGlucose, color)
                views.setTextViewText(R.id.widgetTrend, trendTxt)
                views.setTextViewText(R.id.widgetDelta, deltaTxt)
                // formatInsulin returns an empty string for missing or non-positive IOB, so the
                // classic widget shows a zero-unit label instead of a blank field.
                views.setTextViewText(R.id.widgetInsulin, iobTxt.ifEmpty { "IOB: 0.00 U" })
                views.setTextViewText(R.id.widgetBasal, basalTxt)
                views.setTextViewText(R.id.widgetReservoir, resTxt)
                views.setTextViewText(R.id.widgetTime, timeTxt)
                views.setOnClickPendingIntent(R.id.widgetRoot, pendingIntent)
                manager.updateAppWidget(widgetId, views)
            }

            // AKTUALIZUJ KAFELEK ZEGAR
            clockIds.forEach { widgetId ->
                val views = RemoteViews(appContext.packageName, R.layout.widget_clock)
                views.setTextViewText(R.id.widgetClockGlucose, glucoseTxt)
                views.setTextColor(R.id.widgetClockGlucose, color)
                views.setTextViewText(R.id.widgetClockTrend, trendTxt)
                views.setTextViewText(R.id.widgetClockDelta, deltaTxt)
                views.setTextViewText(R.id.widgetClockTime, timeTxt)
                
                // The clock widget joins IOB and basal on one line, or shows basal alone when the
                // IOB text is empty.
                val infoLine = if (iobTxt.isNotEmpty()) "$iobTxt · $basalTxt" else basalTxt
                views.setTextViewText(R.id.widgetClockInsulin, infoLine)
                views.setTextViewText(R.id.widgetClockReservoir, resTxt)
                views.setOnClickPendingIntent(R.id.widgetClockRoot, pendingIntent)
                manager.updateAppWidget(widgetId, views)
            }

            // AKTUALIZUJ KAFELEK KOMPAKTOWY
            compactIds.forEach { widgetId ->
                val views = RemoteViews(appContext.packageName, R.layout.widget_compact)
                views.setTextViewText(R.id.widgetCompactGlucose, glucoseTxt)
                views.setTextColor(R.id.widgetCompactGlucose, color)
                views.setTextViewText(R.id.widgetCompactTrend, trendTxt)
                views.setTextViewText(R.id.widgetCompactDelta, deltaTxt)
                // Wyświetl IOB i godzinę w compact
                val infoLine = when {
                    // The compact widget prefers "IOB · time", then time alone, and otherwise the
                    // IOB text, which may itself be empty.
                    iobTxt.isNotEmpty() && timeTxt.isNotEmpty() -> "$iobTxt · $timeTxt"
                    timeTxt.isNotEmpty()   -> timeTxt
                    else                   -> iobTxt
                }
                views.setTextViewText(R.id.widgetCompactInfo, infoLine)
                views.setOnClickPendingIntent(R.id.widgetCompactRoot, pendingIntent)
                manager.updateAppWidget(widgetId, views)
            }
        }

        private fun openAppIntent(context: Context): PendingIntent {
            val intent = Intent(context, PumpDashboardActivity::class.java).apply {
                // CLEAR_TOP together with SINGLE_TOP brings an existing dashboard instance in the
                // task forward instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same
            // PendingIntent; FLAG_IMMUTABLE keeps the widget host from filling in or changing the
            // intent.
            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Trend names not in the list, and null, give an empty string, so no arrow is shown.
         */
        private fun trendArrow(trendName: String?): String = when (trendName) {
            "DOUBLE_UP" -> "↑↑"
            "SINGLE_UP" -> "↑"
            "FORTY_FIVE_UP" -> "↗"
            "FLAT" -> "→"
            "FORTY_FIVE_DOWN" -> "↘"
            "SINGLE_DOWN" -> "↓"
            "DOUBLE_DOWN" -> "↓↓"
            else -> ""
        }

        private fun formatGlucose(mgdl: Int?, isMmol: Boolean): String {
            // Null, zero or negative values show a dash.
            if (mgdl == null || mgdl <= 0) return "—"
            // At 50 mg/dL or lower only a floor is shown, "< 50" or "< 2.8", instead of the exact
            // number.
            if (mgdl <= 50) return if (isMmol) "< 2.8" else "< 50"
            // mmol/L divides by 18.0156 and keeps one decimal: 144 gives 7.99, printed "8.0"; the
            // decimal separator follows the default locale.
            return if (isMmol) String.format(Locale.getDefault(), "%.1f", mgdl / 18.0156) else mgdl.toString()
        }

        private fun formatDelta(delta: Int?, isMmol: Boolean): String {
            if (delta == null) return ""
            return if (isMmol) {
                // For example, a delta of 9 gives 0.4996, printed "+0.5"; %+ forces the sign so
                // that a rise is always marked.
                val d = delta / 18.0156
                String.format(Locale.getDefault(), "%+.1f", d)
            } else {
                // Positive deltas get an explicit plus: 5 becomes "+5", -3 stays "-3" and 0 stays
                // "0".
                if (delta > 0) "+$delta" else "$delta"
            }
        }

        private fun formatInsulin(context: Context, iob: Double?): String {
            // NaN, infinite, zero and negative IOB all collapse to an empty string, which callers
            // use to decide whether to show IOB at all.
            if (iob == null || iob.isNaN() || iob.isInfinite() || iob <= 0.0) return ""
            return context.getString(R.string.widget_iob, iob)
        }

        private fun formatBasal(basal: Double?, basalAuto: Boolean?, glucoseMgdl: Int?): String {
            if (basal == null || basal.isNaN() || basal.isInfinite()) return "Baza: --"
            // Baza bliska zera przy glikemii poniżej 80 mg/dl pokazywana jako wstrzymana
            if (basal <= 0.001 && (glucoseMgdl != null && glucoseMgdl < 80)) {
                return "Baza: wstrzymana"
            }
            // Otherwise three decimals are shown, e.g. 0.85 with auto mode gives "Baza: 0.850
            // (Auto)"; a null basalAuto counts as manual, and a near-zero basal with glucose at or
            // above 80, or unknown, prints as 0.000.
            return if (basalAuto == true) {
                String.format(Locale.getDefault(), "Baza: %.3f (Auto)", basal)
            } else {
                String.format(Locale.getDefault(), "Baza: %.3f", basal)
            }
        }

        private fun formatReservoir(units: Double?): String {
            // Zero or negative units hide the reservoir text; other values are rounded to whole
            // units, so 123.6 gives "Zbiornik: 124 U".
            if (units == null || units.isNaN() || units.isInfinite() || units <= 0.0) return ""
            return String.format(Locale.getDefault(), "Zbiornik: %.0f U", units)
        }

        private fun glucoseColorRes(mgdl: Int?, urLow: Int, tLow: Int, tHigh: Int, urHigh: Int): Int {
            // Missing or non-positive values use the neutral text colour.
            if (mgdl == null || mgdl <= 0) return R.color.text_primary
            return when {
                // Both low bands share one colour; with the defaults, 60 is low, 150 in range, 200
                // high and 260 urgent high, and the upper bounds are inclusive, so 180 is still in
                // range.
                mgdl < urLow -> R.color.glucose_low
                mgdl < tLow  -> R.color.glucose_low
                mgdl <= tHigh -> R.color.glucose_in_range
                mgdl <= urHigh -> R.color.glucose_high
                else -> R.color.glucose_urgent_high
            }
        }

        private fun formatTime(context: Context, atMs: Long?): String {
            if (atMs == null) return ""
            // Integer division truncates, so a reading 59 seconds old counts as 0 minutes; a
            // timestamp in the future gives a negative value and lands in the "now" branch.
            val diffMin = (System.currentTimeMillis() - atMs) / 60000L
            return when {
                diffMin < 1L   -> context.getString(R.string.widget_time_now)
                diffMin < 60L  -> context.getString(R.string.widget_time_mins, diffMin.toInt())
                // From 60 minutes to under a day the short clock time is shown, e.g. for a reading
                // 90 minutes old; from 1440 minutes on only the short date appears.
                diffMin < 1440L -> DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(atMs))
                else           -> DateFormat.getDateInstance(DateFormat.SHORT).format(Date(atMs))
            }
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Passes no IDs because updateWidget looks up and refreshes every widget of all three
        // kinds itself.
        updateWidget(context.applicationContext, appWidgetManager)
    }
}
