/*
 * Stateless helpers over glucose readings, either as plain values or as pairs of a Long timestamp
 * and a value. estimatedA1c reuses calculateGMI on the mean of the positive readings. The
 * day-based functions drop non-positive values and put timestamps into fixed 24-hour buckets by
 * integer division by MILLIS_PER_DAY.
 */
package pl.elbenex.mglycemia.core.domain.analytics

import kotlin.math.sqrt

/**
 * Pure clinical-stat helpers.
 * All glucose values are in mg/dL.
 */
object ClinicalStatsCalculator {

    private const val MILLIS_PER_DAY = 86_400_000L

    /** Coefficient of variation (SD/mean, sample SD) as a percentage. */
    fun calculateCV(readings: List<Int>): Double {
        // Needs at least two readings, because the sample variance divides by size minus one.
        if (readings.size < 2) return 0.0
        val mean = readings.average()
        if (mean <= 0.0) return 0.0
        // For example, readings 100 and 120 have a mean of 110 and a variance of (100+100)/1 =
        // 200. The SD is about 14.14, so the CV is about 12.86%.
        val variance = readings.sumOf { (it - mean).let { d -> d * d } } / (readings.size - 1)
        return (sqrt(variance) / mean) * 100.0
    }

    /** Time-in-Range percentages for standard clinical thresholds. */
    fun calculateRanges(readings: List<Int>): Map<String, Double> {
        // An empty list still returns all five keys, so callers can read any key without a null
        // check.
        if (readings.isEmpty()) {
            return mapOf("tbr2" to 0.0, "tbr1" to 0.0, "tir" to 0.0, "tar1" to 0.0, "tar2" to 0.0)
        }
        val total = readings.size.toDouble()
        var tbr2 = 0
        var tbr1 = 0
        var tir = 0
        var tar1 = 0
        var tar2 = 0
        for (value in readings) {
            when {
                // The band limits are inclusive, and every value falls into exactly one band. Zero
                // and negative values count as tbr2, and anything above 250 counts as tar2.
                value < 54 -> tbr2++
                value in 54..69 -> tbr1++
                value in 70..180 -> tir++
                value in 181..250 -> tar1++
                else -> tar2++
            }
        }
        // The five percentages together add up to 100.
        return mapOf(
            "tbr2" to (tbr2 / total) * 100.0,
            "tbr1" to (tbr1 / total) * 100.0,
            "tir" to (tir / total) * 100.0,
            "tar1" to (tar1 / total) * 100.0,
            "tar2" to (tar2 / total) * 100.0,
        )
    }

    /** GMI (Glucose Management Indicator, %) for a mean glucose. */
    fun calculateGMI(meanGlucoseMgDl: Double): Double {
        if (meanGlucoseMgDl <= 0.0) return 0.0
        // For example, a mean of 150 gives 3.31 + 3.588 = 6.898.
        return 3.31 + 0.02392 * meanGlucoseMgDl
    }

    /** Estimated A1c (%) derived from the mean of the positive readings. */
    fun estimatedA1c(readings: List<Int>): Double? {
        val valid = readings.filter { it > 0 }
        if (valid.isEmpty()) return null
        return calculateGMI(valid.average())
    }

    /** Number of distinct days that contain at least one positive reading. */
    fun daysWithData(readings: List<Pair<Long, Int>>): Int {
        return readings.filter { it.second > 0 }
            .map { it.first / MILLIS_PER_DAY }
            .distinct()
            .size
    }

    /** Number of distinct days that contain at least [minReadings] positive readings. */
    fun daysWithMinReadings(readings: List<Pair<Long, Int>>, minReadings: Int = 20): Int {
        // A threshold of zero or less is met by any day with data, so this falls back to
        // daysWithData.
        if (minReadings <= 0) return daysWithData(readings)
        return readings.filter { it.second > 0 }
            .groupBy { it.first / MILLIS_PER_DAY }
            .count { (_, dayReadings) -> dayReadings.size >= minReadings }
    }

    /** Percentage of distinct days with at least one reading outside 70-180 mg/dL. */
    fun daysWithOutOfRangePercent(readings: List<Pair<Long, Int>>): Double? {
        val dailyReadings = readings.filter { it.second > 0 }
            .groupBy { it.first / MILLIS_PER_DAY }
        // Returns null rather than 0.0 when there are no positive readings, so "no data" stays
        // distinct from "no out-of-range days".
        if (dailyReadings.isEmpty()) return null
        val outOfRangeDays = dailyReadings.count { (_, dayReadings) ->
            dayReadings.any { (_, value) -> value < 70 || value > 180 }
        }
        // For example, 3 out-of-range days out of 4 days with data gives 75.0.
        return outOfRangeDays * 100.0 / dailyReadings.size
    }
}
