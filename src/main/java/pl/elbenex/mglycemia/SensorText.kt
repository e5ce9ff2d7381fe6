/*
 * Turns sensor, data-age, reservoir and battery values into display strings, mostly from string
 * resources looked up through the given Context. Missing values become an "unknown" resource or
 * "--".
 */
package pl.elbenex.mglycemia

import android.content.Context
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt
import pl.elbenex.mglycemia.core.domain.model.SensorPhase

/** String helpers for sensor / data-age / reservoir / battery displays. */
fun formatSensorRemaining(context: Context, minutes: Int?): String {
    if (minutes == null) return context.getString(R.string.sensor_remaining_unknown)
    // For example, 125 minutes passes 2 and 5 to the hours-and-minutes format, while 59 uses the
    // minutes-only format.
    return if (minutes >= 60) {
        context.getString(R.string.sensor_remaining_hm, minutes / 60, minutes % 60)
    } else {
        context.getString(R.string.sensor_remaining_m, minutes)
    }
}

fun sensorPhaseLabel(context: Context, phase: SensorPhase): String =
    when (phase) {
        SensorPhase.INITIALIZING -> context.getString(R.string.sensor_phase_initializing)
        SensorPhase.UPDATING -> context.getString(R.string.sensor_phase_updating)
        SensorPhase.UNKNOWN -> context.getString(R.string.sensor_phase_unknown)
    }

fun formatSensorStatus(
    context: Context,
    phase: SensorPhase,
    remainingMinutes: Int?,
    updating: Boolean,
): String {
    // When no update is in progress the status reads as fine whatever the phase is.
    if (!updating) return context.getString(R.string.sensor_status_ok)
    return when (phase) {
        SensorPhase.INITIALIZING -> context.getString(
            R.string.sensor_status_initializing_format,
            formatSensorRemaining(context, remainingMinutes),
        )
        else -> context.getString(R.string.sensor_phase_updating)
    }
}

fun dataAgeMinutes(instant: Instant?): Long? {
    if (instant == null) return null
    // An instant in the future gives a negative duration, which is clamped to 0 minutes.
    return Duration.between(instant, Instant.now()).toMinutes().coerceAtLeast(0)
}

fun formatDataAge(context: Context, minutes: Long?): String = when {
    minutes == null -> "--"
    // An age of 0 or 1 minute is shown as "now".
    minutes <= 1 -> context.getString(R.string.data_age_now)
    else -> context.getString(R.string.data_age_minutes, minutes)
}

/**
 * An unknown age (null) is never stale; 16 minutes is stale and exactly 15 is not.
 */
fun isDataStale(minutes: Long?): Boolean = (minutes ?: 0L) > 15L

/**
 * The unit count is rounded to a whole number, so 12.5f is shown as 13.
 */
fun formatReservoir(context: Context, units: Float?): String =
    units?.let { context.getString(R.string.reservoir_units_format, it.roundToInt()) } ?: "--"

/**
 * Returns an empty string unless the level is at or below 30 units; this limit does not depend on
 * any user-set reservoir threshold.
 */
fun reservoirLowWarning(context: Context, units: Float?): String =
    if (units != null && units <= 30f) context.getString(R.string.reservoir_low_suffix) else ""

fun formatBattery(context: Context, percent: Int?, charging: Boolean?): String {
    val base = percent?.let { "$it%" } ?: "--"
    // A null charging flag is treated like false, so only the percentage is shown.
    return if (charging == true) "$base \u00b7 ${context.getString(R.string.battery_charging)}" else base
}
