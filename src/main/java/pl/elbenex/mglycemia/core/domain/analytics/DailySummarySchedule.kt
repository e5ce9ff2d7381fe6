/*
 * Computes the times for the daily summary without Android. nextOccurrenceMs picks when the
 * summary next fires, and yesterdayRangeMs gives the half-open millisecond window it covers. Both
 * work out local dates in the given zone, so passing the same zone to both keeps the firing time
 * and the window on the same calendar.
 */
package pl.elbenex.mglycemia.core.domain.analytics

import java.time.Instant
import java.time.ZoneId

/**
 * Harmonogram codziennego podsumowania. Czyste liczenie czasu — bez Androida.
 * Domyślnie 08:00 lokalnie.
 */
object DailySummarySchedule {
    const val DEFAULT_HOUR = 8 // godzina lokalna (0..23)

    /** Następne wystąpienie [hour]:00 w strefie [zone] po [epochMillis] (dziś, jeśli jeszcze nie
     *  minęło, albo jutro). */
    fun nextOccurrenceMs(epochMillis: Long, hour: Int = DEFAULT_HOUR,
                         zone: ZoneId = ZoneId.systemDefault()): Long {
        // Out-of-range hours are clamped, so 25 becomes 23 and -1 becomes 0.
        val h = hour.coerceIn(0, 23)
        val now = Instant.ofEpochMilli(epochMillis).atZone(zone)
        val todayAt = now.toLocalDate().atTime(h, 0).atZone(zone).toInstant().toEpochMilli()
        // An instant exactly at hour:00 counts as passed and yields tomorrow, taken as tomorrow's
        // local date at hour:00, so a DST change in between keeps the local hour.
        return if (epochMillis < todayAt) todayAt
        else now.toLocalDate().plusDays(1).atTime(h, 0).atZone(zone).toInstant().toEpochMilli() // dziś minęło → jutro
    }

    /** Zakres [od, do) dnia poprzedzającego dzień lokalny zawierający [epochMillis] (strefa [zone]). */
    fun yesterdayRangeMs(epochMillis: Long, zone: ZoneId = ZoneId.systemDefault()): Pair<Long, Long> {
        val today = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
        val from = today.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        // Taking the start of day for both ends, rather than subtracting 24 h, keeps the window
        // correct on 23- or 25-hour days.
        val to = today.atStartOfDay(zone).toInstant().toEpochMilli()
        return from to to
    }
}
