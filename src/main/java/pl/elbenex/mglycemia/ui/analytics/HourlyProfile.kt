/*
 * Groups glucose readings into 24 local-hour slots by timestamp in the given zone. It yields a
 * per-hour mean, min and max, plus one median over all counted readings. hourlyMeans returns only
 * the means.
 */
package pl.elbenex.mglycemia.ui.analytics

import java.time.Instant
import java.time.ZoneId

fun hourlyMeans(
    points: List<Pair<Long, Int>>,
    zone: ZoneId = ZoneId.systemDefault()
): Array<Double?> = hourlyStats(points, zone).means

fun hourlyStats(
    points: List<Pair<Long, Int>>,
    zone: ZoneId = ZoneId.systemDefault()
): HourlyStats {
    val sums = DoubleArray(24)
    val counts = IntArray(24)
    // These are sentinel start values. A slot whose count stays zero is reported as null, never as
    // one of these values.
    val mins = IntArray(24) { Int.MAX_VALUE }
    val maxs = IntArray(24) { Int.MIN_VALUE }
    val allValues = ArrayList<Int>(points.size)
    points.forEach { (timestampMs, value) ->
        if (value > 0) {
            val hour = Instant.ofEpochMilli(timestampMs).atZone(zone).hour
            sums[hour] += value
            counts[hour]++
            if (value < mins[hour]) mins[hour] = value
            if (value > maxs[hour]) maxs[hour] = value
            allValues.add(value)
        }
    }
    // With an even count the two middle values are averaged, so 100, 120, 140 and 160 give 130.0.
    // No counted readings gives null.
    val median = if (allValues.isEmpty()) null else {
        val sorted = allValues.sorted()
        val mid = sorted.size / 2
        if (sorted.size % 2 == 1) sorted[mid].toDouble()
        else (sorted[mid - 1] + sorted[mid]) / 2.0
    }
    return HourlyStats(
        means = Array(24) { hour -> if (counts[hour] > 0) sums[hour] / counts[hour] else null },
        mins = Array(24) { hour -> if (counts[hour] > 0) mins[hour] else null },
        maxs = Array(24) { hour -> if (counts[hour] > 0) maxs[hour] else null },
        median = median
    )
}
