/*
 * Fans one glucose reading out as three broadcasts: a package-restricted intent for this app, an
 * xDrip+ style BgEstimate, and a G-Watch BG_DATA intent. The last two are sent with no target
 * package. send checks the reading, derives the timestamp, slope name and arrow once, and then
 * fills each intent with that receiver's key names and value types. The two trend mappers are
 * public and pure, and both map null and UNKNOWN to a single fallback. All three sends share one
 * try block, so a SecurityException on one skips the sends after it.
 */
package pl.elbenex.mglycemia

import android.content.Context
import android.content.Intent

import java.time.Instant

import pl.elbenex.mglycemia.core.domain.model.CgmTrend

/**
 * Broadcasts each reading in the formats watches and follower apps listen for, plus this app's
 * own intent. Sending never throws: a SecurityException from the system is swallowed.
 */
object ReadingBroadcast {

    const val ACTION_AAPS_NEW_BG = "info.nightscout.androidaps.NEW_BG"
    /**
     * Extra keys of the ACTION_READING_SHARED intent: glucose is sent as an Int, the time as epoch
     * milliseconds in a Long, and the trend as the enum name.
     */
    const val EXTRA_TREND = "pl.elbenex.mglycemia.extra.TREND"
    const val EXTRA_GLYCEMIA_MGDL = "pl.elbenex.mglycemia.extra.GLYCEMIA_MGDL"
    const val EXTRA_IOB = "pl.elbenex.mglycemia.extra.IOB"
    const val EXTRA_AT_MILLIS = "pl.elbenex.mglycemia.extra.AT_MILLIS"

    /** xDrip+ style BG estimate broadcast. Package-less. */
    const val ACTION_DEXDRIP_BG_ESTIMATE = "com.eveningoutpost.dexdrip.BgEstimate"
    /**
     * Keys of the BgEstimate intent; glucose, raw value and delta are put here as Double, unlike
     * the Int values in the other two intents.
     */
    const val EXTRA_DEXDRIP_BG_ESTIMATE = "com.eveningoutpost.dexdrip.Extras.BgEstimate"
    const val EXTRA_DEXDRIP_RAW_VALUE = "com.eveningoutpost.dexdrip.Extras.RawValue"
    const val EXTRA_DEXDRIP_BG_SLOPE_NAME = "com.eveningoutpost.dexdrip.Extras.BgSlopeName"
    const val EXTRA_DEXDRIP_IOB = "com.eveningoutpost.dexdrip.Extras.Iob"
    const val EXTRA_DEXDRIP_DELTA = "com.eveningoutpost.dexdrip.Extras.Delta"
    const val EXTRA_DEXDRIP_TIME = "com.eveningoutpost.dexdrip.Extras.Time"

    /** G-Watch (sk.trupici.gwatch) BG data broadcast. */
    const val ACTION_GWATCH_BG_DATA = "sk.trupici.gwatch.wear.action.BG_DATA"

    const val ACTION_READING_SHARED = "pl.elbenex.mglycemia.action.READING_SHARED"

    /** Trend as an arrow string; an unknown or missing trend maps to "\u21FC". */
    fun toTrendArrow(trend: CgmTrend?): String = when (trend) {
        CgmTrend.DOUBLE_UP -> "\u2191\u2191"
        CgmTrend.SINGLE_UP -> "\u2191"
        CgmTrend.FORTY_FIVE_UP -> "\u2197"
        CgmTrend.FLAT -> "\u2192"
        CgmTrend.FORTY_FIVE_DOWN -> "\u2198"
        CgmTrend.SINGLE_DOWN -> "\u2193"
        CgmTrend.DOUBLE_DOWN -> "\u2193\u2193"
        CgmTrend.UNKNOWN, null -> "\u21FC"
    }

    /** Dexcom-style BgSlopeName for the trend. */
    fun toDexdripSlopeName(trend: CgmTrend?): String = when (trend) {
        CgmTrend.DOUBLE_UP -> "DoubleUp"
        CgmTrend.SINGLE_UP -> "SingleUp"
        CgmTrend.FORTY_FIVE_UP -> "FortyFiveUp"
        CgmTrend.FLAT -> "Flat"
        CgmTrend.FORTY_FIVE_DOWN -> "FortyFiveDown"
        CgmTrend.SINGLE_DOWN -> "SingleDown"
        CgmTrend.DOUBLE_DOWN -> "DoubleDown"
        CgmTrend.UNKNOWN, null -> "NOT COMPUTABLE"
    }

    fun send(
        context: Context,
        glucoseMgDl: Int?,
        trend: CgmTrend?,
        readAt: Instant?,
        iobUnits: Double? = null,
        deltaMgDl: Int? = null,
        pumpBatteryPercent: Int? = null,
        phoneBatteryPercent: Int? = null,
        projectedGlucoseMgDl: Double? = null,
    ) {
        // A reading of 0 or null sends none of the three intents, whatever the other arguments
        // hold.
        if (glucoseMgDl == null || glucoseMgDl <= 0) return // no valid reading to announce
        // Without a reading time the moment of sending is used instead, so every intent always
        // carries a time.
        val at = readAt?.toEpochMilli() ?: System.currentTimeMillis()
        val slopeName = toDexdripSlopeName(trend)
        val arrow = toTrendArrow(trend)
        try {
            // Own intent: this app's package only.
            context.sendBroadcast(
                Intent(ACTION_READING_SHARED).setPackage(context.packageName).apply {
                    putExtra(EXTRA_GLYCEMIA_MGDL, glucoseMgDl)
                    // The trend extra is the enum name, for example FLAT, and is left out when
                    // trend is null; UNKNOWN is still sent.
                    trend?.let { putExtra(EXTRA_TREND, it.name) }
                    putExtra(EXTRA_AT_MILLIS, at)
                    // NaN and infinite IOB values are dropped in all three intents, so receivers
                    // never get a non-numeric IOB.
                    if (iobUnits != null && iobUnits.isFinite()) putExtra(EXTRA_IOB, iobUnits)
                    deltaMgDl?.let { putExtra("delta", it) }
                    pumpBatteryPercent?.let { putExtra("battery", it) }
                }
            )
            // xDrip+ style estimate.
            context.sendBroadcast(
                Intent(ACTION_DEXDRIP_BG_ESTIMATE).apply {
                    putExtra(EXTRA_DEXDRIP_TIME, at)
                    // For example, 120 mg/dL goes out as 120.0 in both the estimate and the raw
                    // value; no separate raw reading is sent.
                    putExtra(EXTRA_DEXDRIP_BG_ESTIMATE, glucoseMgDl.toDouble())
                    putExtra(EXTRA_DEXDRIP_RAW_VALUE, glucoseMgDl.toDouble())
                    putExtra(EXTRA_DEXDRIP_BG_SLOPE_NAME, slopeName)
                    if (iobUnits != null && iobUnits.isFinite()) putExtra(EXTRA_DEXDRIP_IOB, iobUnits)
                    deltaMgDl?.let { putExtra(EXTRA_DEXDRIP_DELTA, it.toDouble()) }
                    // Bare aliases of the same values for receivers that read the short key names.
                    putExtra("time", at)
                    putExtra("bgEstimate", glucoseMgDl.toDouble())
                    putExtra("bgSlopeName", slopeName)
                    putExtra("trendArrow", arrow)
                    // The bare delta key holds a Double here, but an Int under the same key in the
                    // other two intents.
                    deltaMgDl?.let { putExtra("delta", it.toDouble()) }
                    if (iobUnits != null && iobUnits.isFinite()) putExtra("iob", iobUnits)
                    pumpBatteryPercent?.let { putExtra("battery", it) }
                }
            )
            // G-Watch. Absent fields are omitted rather than sent as zero.
            context.sendBroadcast(
                Intent(ACTION_GWATCH_BG_DATA).apply {
                    putExtra("time", at)
                    // G-Watch gets glucose and delta as Int; trend carries the arrow and trendName
                    // carries the slope name.
                    putExtra("glucose", glucoseMgDl)
                    putExtra("trend", arrow)
                    putExtra("trendName", slopeName)
                    deltaMgDl?.let { putExtra("delta", it) }
                    if (iobUnits != null && iobUnits.isFinite()) putExtra("iob", iobUnits)
                    pumpBatteryPercent?.let { putExtra("battery", it) }
                    // Phone battery goes only to G-Watch; the other two intents never include it.
                    phoneBatteryPercent?.let { putExtra("phoneBattery", it) }
                }
            )
        } catch (e: SecurityException) {
            // Sending is best effort; a denied broadcast is dropped.
        }
    }
}
