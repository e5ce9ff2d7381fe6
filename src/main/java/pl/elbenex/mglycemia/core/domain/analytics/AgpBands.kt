/*
 * Holds the fixed mg/dL thresholds and counts that the AGP analytics share: the target and severe
 * glucose bands, the reliable sensor range, the night boundary, the full-day reading count and the
 * variability limit.
 */
package pl.elbenex.mglycemia.core.domain.analytics

/**
 * Pasma kliniczne dla Ambulatory Glucose Profile.
 *
 * Progi glikemii są w mg/dL.
 */
object AgpBands {
    /** Pasmo docelowe: 70–180 mg/dL. */
    const val LOW = 70
    const val HIGH = 180

    /** Hipoglikemia znacząca: < 54 mg/dL. */
    const val VERY_LOW = 54

    /** Hiperglikemia znacząca: > 250 mg/dL. */
    const val VERY_HIGH = 250

    /** Godzina, o której kończy się „noc”. */
    const val NIGHT_END_HOUR = 6

    /** Liczba odczytów, od której dzień uznaje się za pełny. */
    const val DAY_FULL_READINGS = 12

    /** Próg stabilności CV = 36%. Powyżej = duża zmienność. */
    const val CV_STABLE = 36.0

    /** Granice wiarygodnych odczytów czujnika: 40–400 mg/dL. */
    const val SENSOR_FLOOR = 40
    /**
     * SENSOR_FLOOR and SENSOR_CEILING enclose both severe thresholds, so 54 and 250 stay inside
     * the reliable range.
     */
    const val SENSOR_CEILING = 400

    const val MONTHLY_ABOVE_DAYS = 45
}
