/*
 * Splits readings into local calendar days and computes DailySummary-style statistics for each
 * day, with adjustable thresholds. It then keeps only the most recent maxDays days, in ascending
 * date order. medianInRangePercent reduces that list to the median in-range percentage, so every
 * day weighs the same however many readings it has.
 */
package pl.elbenex.mglycemia.core.domain.analytics

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Dzienne TIR (czas w zakresie) z pojedynczych próbek.
 * Dzienny % InRange = (# próbek in-range / # próbek dnia).
 *
 * Czyste liczenie z listy (timeMs, mgdl) po strefie lokalnej — bez Androida.
 */
object DailyTir {
    const val LOW_MG_DL = 70
    const val HIGH_MG_DL = 180  // ta sama domyślna granica co DailySummary / docelowe 3.9..10.0

    /** Podsumowanie jednego dnia (ostatni = najnowszy dzień). */
    data class Day(
        val date: LocalDate,
        val count: Int,
        val meanMgDl: Double,
        val minMgDl: Int,
        val maxMgDl: Int,
        val inRangePercent: Double,
        val belowPercent: Double,
        val abovePercent: Double
    )

    /**
     * [readings] — (timeMs, mgdl); liczy tylko valid (>0).
     * [maxDays] — ile OSTATNICH dni zwrócić (najnowszy na końcu). Dni bez żadnych próbek pominięte.
     *
     * Grupowanie po lokalnej dacie (timeMs → atZone(zone).toLocalDate()). TIR liczony jak w
     * DailySummary (70..180 inclusive). Posortowane rosnąco po dacie.
     */
    fun daily(readings: List<Pair<Long, Int>>, zone: ZoneId = ZoneId.systemDefault(),
              low: Int = LOW_MG_DL, high: Int = HIGH_MG_DL, maxDays: Int = 60): List<Day> {
        /**
         * A zero or negative maxDays yields an empty list, which medianInRangePercent then turns
         * into null.
         */
        if (maxDays <= 0) return emptyList()
        val byDate = readings.filter { it.second > 0 }
            .groupBy({ Instant.ofEpochMilli(it.first).atZone(zone).toLocalDate() }, { it.second })
        /**
         * groupBy keeps first-appearance order, so sorting by date before takeLast is what makes
         * it keep the newest days when the input is unsorted.
         */
        return byDate.entries.sortedBy { it.key }.takeLast(maxDays).map { (date, g) ->
            val n = g.size
            val mean = g.sumOf { it.toLong() }.toDouble() / n // suma w Long — bez przepełnienia
            val inRange = g.count { it in low..high }
            val below = g.count { it < low }
            Day(date, n, mean, g.min(), g.max(),
                inRange * 100.0 / n, below * 100.0 / n, (n - inRange - below) * 100.0 / n)
        }
    }

    /** Mediana dziennego %InRange; null gdy brak dni. */
    fun medianInRangePercent(days: List<Day>): Double? {
        if (days.isEmpty()) return null
        val sorted = days.map { it.inRangePercent }.sorted()
        val mid = sorted.size / 2
        // An even count averages the two middle values, so [40, 60, 80, 90] gives (60 + 80) / 2 =
        // 70.
        return if (sorted.size % 2 == 1) sorted[mid] else (sorted[mid - 1] + sorted[mid]) / 2.0
    }
}
