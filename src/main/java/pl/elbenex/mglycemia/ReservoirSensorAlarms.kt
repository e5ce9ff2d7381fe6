/*
 * Holds the default values and allowed ranges for the reservoir, sensor-age, link-timeout and
 * pump-battery alarms, together with pure checks that decide whether each alarm fires. The coerce
 * functions clamp a user-chosen setting into its range, and that clamped value is meant to be
 * passed as the threshold to the matching check. Each check returns false whenever its input is
 * missing or unusable, so no reading never raises an alarm.
 */
package pl.elbenex.mglycemia

/**
 * Progi alarmów zbiornika / czujnika / łączności.
 */
object ReservoirSensorAlarms {

    const val DEFAULT_RESERVOIR_THRESHOLD_IU = 20.0
    const val MIN_RESERVOIR_THRESHOLD_IU = 5.0
    const val MAX_RESERVOIR_THRESHOLD_IU = 50.0

    const val DEFAULT_SENSOR_WARN_BEFORE_HOURS = 48.0
    const val DEFAULT_SENSOR_MAX_AGE_HOURS = 168.0
    const val MIN_SENSOR_MAX_AGE_HOURS = 24.0
    const val MAX_SENSOR_MAX_AGE_HOURS = 336.0

    /**
     * Holds the same 168 hours as DEFAULT_SENSOR_MAX_AGE_HOURS.
     */
    const val SENSOR_MAX_AGE_HOURS: Double = 168.0

    /** Maksymalny czas noszenia (h) znanych typów czujników. */
    val KNOWN_SENSOR_MAX_AGE_HOURS: LinkedHashMap<String, Double> = linkedMapOf(
        "Guardian 4 / Simplera" to 168.0,
        "Guardian Connect" to 168.0,
        "Enlite" to 144.0,
        "Extended wear" to 336.0,
    )

    /** Próg utraty łączności w minutach (30–45 min). */
    const val DEFAULT_STALE_LINK_TIMEOUT_MIN = 30L
    /**
     * A stale-link timeout is kept between 30 and 45 minutes, both ends included.
     */
    const val MIN_STALE_LINK_TIMEOUT_MIN = 30L
    const val MAX_STALE_LINK_TIMEOUT_MIN = 45L

    /** Bateria pompy — domyślny próg alarmu niskiej baterii (%). */
    const val DEFAULT_PUMP_BATTERY_THRESHOLD_PERCENT = 10
    const val MIN_PUMP_BATTERY_THRESHOLD_PERCENT = 5
    const val MAX_PUMP_BATTERY_THRESHOLD_PERCENT = 30

    /**
     * Clamps into 5–50 IU: for example, 60.0 becomes 50.0 and 2.0 becomes 5.0.
     */
    fun coerceReservoirThreshold(thresholdIu: Double): Double =
        thresholdIu.coerceIn(MIN_RESERVOIR_THRESHOLD_IU, MAX_RESERVOIR_THRESHOLD_IU)

    /**
     * Infinite or NaN input is not clamped and falls back to the 168-hour default; 400.0 becomes
     * 336.0.
     */
    fun coerceSensorMaxAgeHours(hours: Double): Double =
        if (hours.isFinite()) {
            hours.coerceIn(MIN_SENSOR_MAX_AGE_HOURS, MAX_SENSOR_MAX_AGE_HOURS)
        } else {
            DEFAULT_SENSOR_MAX_AGE_HOURS
        }

    /**
     * For example, 10 becomes 30 and 60 becomes 45.
     */
    fun coerceStaleLinkTimeout(timeoutMin: Long): Long =
        timeoutMin.coerceIn(MIN_STALE_LINK_TIMEOUT_MIN, MAX_STALE_LINK_TIMEOUT_MIN)

    fun coercePumpBatteryThreshold(percent: Int): Int =
        percent.coerceIn(MIN_PUMP_BATTERY_THRESHOLD_PERCENT, MAX_PUMP_BATTERY_THRESHOLD_PERCENT)

    /**
     * A percentage outside 1..100 counts as no usable reading. The comparison includes the limit,
     * so 10% with a threshold of 10 raises the alarm.
     */
    fun shouldAlarmPumpBattery(percent: Int?, thresholdPercent: Int): Boolean {
        val p = percent ?: return false
        if (p !in 1..100) return false
        if (thresholdPercent <= 0) return false
        return p <= thresholdPercent
    }

    fun shouldAlarmReservoir(remainingIu: Double?, thresholdIu: Double): Boolean {
        val iu = remainingIu ?: return false
        // A NaN or infinite value on either side gives false instead of a comparison.
        if (!iu.isFinite() || !thresholdIu.isFinite()) return false
        return iu <= thresholdIu
    }

    /**
     * Uses the 168-hour default lifetime; for example, with warnBeforeHours 48 the warning starts
     * at age 120 h.
     */
    fun shouldWarnSensorExpiry(
        ageHours: Double?,
        warnBeforeHours: Double,
    ): Boolean = shouldWarnSensorExpiry(
        ageHours = ageHours,
        maxAgeHours = DEFAULT_SENSOR_MAX_AGE_HOURS,
        warnBeforeHours = warnBeforeHours,
    )

    fun shouldWarnSensorExpiry(
        ageHours: Double?,
        maxAgeHours: Double,
        warnBeforeHours: Double,
    ): Boolean {
        val age = ageHours ?: return false
        if (!age.isFinite() || age < 0) return false
        if (!maxAgeHours.isFinite() || maxAgeHours <= 0) return false
        if (!warnBeforeHours.isFinite() || warnBeforeHours <= 0) return false
        // The warning window must be shorter than the whole lifetime, otherwise the warning would
        // show from the moment the sensor is inserted.
        if (warnBeforeHours >= maxAgeHours) return false
        // For example, with maxAgeHours 144 and warnBeforeHours 48 the warning starts at age 96.0
        // h, inclusive.
        return age >= (maxAgeHours - warnBeforeHours)
    }

    fun shouldAlarmStaleLink(
        lastPacketMs: Long?,
        nowMs: Long,
        timeoutMin: Long,
    ): Boolean {
        val last = lastPacketMs ?: return false
        if (timeoutMin <= 0L) return false
        val elapsedMs = nowMs - last
        // A last packet that lies in the future, for instance because of a clock change, never
        // raises the alarm.
        if (elapsedMs < 0L) return false
        // For example, a 30-minute timeout means 1,800,000 ms, so the alarm fires once that much
        // time has passed.
        return elapsedMs >= timeoutMin * 60_000L
    }
}
