/*
 * Turns a series of (epoch millis, mg/dL) glucose readings into the data for an Ambulatory Glucose
 * Profile report. build is the entry point: it drops non-positive readings, sorts them by time,
 * and feeds the same cleaned list to summarize, hourBands, dayRows and splits. Calendar grouping
 * (hour of day, local date, weekday, night) always uses the caller's zone. monthRows is built from
 * the day rows rather than from raw readings, and the day-row count also sets the divisor for
 * insulin per day. The functions share no state, so they can be called in any order.
 */
package pl.elbenex.mglycemia.core.domain.analytics

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlin.math.sqrt

import pl.elbenex.mglycemia.AnnotationRow
import pl.elbenex.mglycemia.ChartInsulinEvent
import pl.elbenex.mglycemia.GlucoseUnit
import pl.elbenex.mglycemia.InsulinEventKind

/**
 * Assembles the AGP (Ambulatory Glucose Profile) report data from one
 * sensor-glucose series for the window of [windowMillis] ending at [endMillis].
 *
 * Pure: everything is derived from the arguments and the supplied [zone].
 * Insulin totals come from [insulinEvents]; [insulinEventList] and
 * [annotations] are passed through to the report unchanged.
 */
object AgpReportBuilder {

    fun build(
        endMillis: Long,
        windowMillis: Long,
        pumpModel: String?,
        unit: GlucoseUnit,
        readings: List<Pair<Long, Int>>,
        previousReadings: List<Pair<Long, Int>>,
        insulinEvents: List<ChartInsulinEvent>,
        insulinEventList: List<ChartInsulinEvent> = insulinEvents,
        annotations: List<AnnotationRow> = emptyList(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): AgpReportData {
        // The comparison range is the window of the same length that ends exactly where this one
        // starts, with no gap or overlap.
        val startMillis = endMillis - windowMillis
        // Sorting by timestamp matters because summarize counts low and very-low episodes in list
        // order and does not sort the list itself.
        val clean = readings.filter { it.second > 0 }.sortedBy { it.first }
        val prev = previousReadings.filter { it.second > 0 }.sortedBy { it.first }
        val summary = summarize(clean, zone)
        // With no positive previous readings this is null, while the current window falls back to
        // AgpSummary.Empty, so the report can tell "no comparison" apart from an empty window.
        val previousSummary = if (prev.isEmpty()) null else summarize(prev, zone)
        val dailyRows = dayRows(clean, zone)
        val s = splits(clean, zone)
        return AgpReportData(
            generatedAtMs = endMillis,
            fromMs = startMillis,
            toMs = endMillis,
            previousFromMs = startMillis - windowMillis,
            previousToMs = startMillis,
            windowMillis = windowMillis,
            windowLabel = windowLabel(windowMillis),
            pumpModel = pumpModel,
            unit = unit,
            zone = zone,
            current = summary,
            previous = previousSummary,
            hourly = hourBands(clean, zone),
            daily = dailyRows,
            monthly = if (dailyRows.size > AgpBands.MONTHLY_ABOVE_DAYS) monthRows(dailyRows) else null,
            weekday = s.weekday,
            weekend = s.weekend,
            night = s.night,
            daytime = s.daytime,
            insulin = insulinSummary(insulinEvents, days = dailyRows.size),
            insulinEvents = insulinEventList,
            annotations = annotations,
            daysInPeriod = daysInPeriod(startMillis, endMillis, zone),
            daysWithData = dailyRows.size,
            // Days with at least 12 readings.
            daysWithFullData = dailyRows.count { it.count >= AgpBands.DAY_FULL_READINGS },
        )
    }

    /** Window glycaemic summary; [AgpSummary.Empty] for an empty series. */
    fun summarize(series: List<Pair<Long, Int>>, zone: ZoneId): AgpSummary {
        // Readings at or below zero are excluded here too, so direct callers get the same
        // behaviour as build.
        val rows = series.filter { it.second > 0 }
        if (rows.isEmpty()) return AgpSummary.Empty
        val mgs = rows.map { it.second }
        val n = mgs.size
        // One pass: zone counts plus sum / sum-of-squares for mean and SD.
        var below54 = 0; var below70 = 0; var inRange = 0; var above180 = 0; var above250 = 0
        var sum = 0L; var sumSq = 0.0; var minV = Int.MAX_VALUE; var maxV = Int.MIN_VALUE
        for (v in mgs) {
            // The bands use lower-exclusive and upper-inclusive cut-offs: below 54, 54–69, 70–180,
            // 181–250, and above 250.
            when {
                v < AgpBands.VERY_LOW -> below54++
                v < AgpBands.LOW -> below70++
                v <= AgpBands.HIGH -> inRange++
                v <= AgpBands.VERY_HIGH -> above180++
                else -> above250++
            }
            sum += v; sumSq += v.toDouble() * v
            if (v < minV) minV = v
            if (v > maxV) maxV = v
        }
        val mean = sum.toDouble() / n
        // This is the sample SD from the running sums, clamped at zero so rounding cannot produce
        // the square root of a negative number. For 100, 120 and 140: the mean is 120, sumSq is
        // 44000 and n·mean² is 43200, so 800/2 = 400 and the SD is 20. That gives a CV of 16.7%
        // and a GMI of 3.31 + 0.02392·120 ≈ 6.18.
        val sd = if (n > 1) sqrt(((sumSq - n * mean * mean) / (n - 1)).coerceAtLeast(0.0)) else null
        val cv = sd?.let { if (mean > 0) it / mean * 100.0 else null }
        val gmi = if (n >= 3) 3.31 + 0.02392 * mean else null

        // Time-ordered low / very-low runs; a run counts as nocturnal when it
        // starts before 06:00 in the given zone.
        var veryLowEpisodes = 0; var lowEpisodes = 0
        var veryLowNights = 0; var lowNights = 0
        // Moving between low and very low closes one run and opens another. For example, 65, 50,
        // 65 gives two low episodes and one very-low episode.
        var runBelow = 0 // 0 = none, 1 = low, 2 = very low
        var runNight = false
        // closeRun adds the finished run to the totals and resets the run, so calling it when no
        // run is open does nothing.
        fun closeRun() {
            when (runBelow) { 1 -> { lowEpisodes++; if (runNight) lowNights++ }
                2 -> { veryLowEpisodes++; if (runNight) veryLowNights++ } }
            runBelow = 0; runNight = false
        }
        for ((ts, v) in rows) {
            val kind = if (v < AgpBands.VERY_LOW) 2 else if (v < AgpBands.LOW) 1 else 0
            if (kind == 0) { closeRun(); continue }
            if (kind != runBelow) {
                closeRun(); runBelow = kind
                // The night flag comes only from the first reading of the run, so a run that
                // starts at 05:50 and lasts past 06:00 is still nocturnal.
                val hour = Instant.ofEpochMilli(ts).atZone(zone).hour
                runNight = hour in 0 until AgpBands.NIGHT_END_HOUR
            }
        }
        // This call closes a run that is still open when the series ends.
        closeRun()

        return AgpSummary(
            count = n,
            veryLowCount = below54, lowCount = below70, inRangeCount = inRange, highCount = above180, veryHighCount = above250,
            mean = mean, sd = sd, cvPercent = cv, gmiPercent = gmi,
            median = AgpPercentiles.of(mgs, 0.5), p25 = AgpPercentiles.of(mgs, 0.25),
            p75 = AgpPercentiles.of(mgs, 0.75), p10 = AgpPercentiles.of(mgs, 0.10),
            p90 = AgpPercentiles.of(mgs, 0.90), min = minV, max = maxV,
            level2Episodes = veryLowEpisodes, level1Episodes = lowEpisodes,
            nightLevel2Episodes = veryLowNights, nightLevel1Episodes = lowNights,
        )
    }

    fun hourBands(series: List<Pair<Long, Int>>, zone: ZoneId): List<AgpHourBand> {
        val rows = series.filter { it.second > 0 }
        val byHour = rows.groupBy { Instant.ofEpochMilli(it.first).atZone(zone).hour }
        // The result always has 24 bands, one per hour 0–23. An hour with no readings gets count 0
        // and a null mean.
        return (0..23).map { h ->
            val hourValues = byHour[h]?.map { it.second } ?: emptyList()
            AgpHourBand(
                hour = h, count = hourValues.size,
                mean = if (hourValues.isEmpty()) null else hourValues.average(),
                median = AgpPercentiles.of(hourValues, 0.5),
                p25 = AgpPercentiles.of(hourValues, 0.25),
                p75 = AgpPercentiles.of(hourValues, 0.75),
                p10 = AgpPercentiles.of(hourValues, 0.10),
                p90 = AgpPercentiles.of(hourValues, 0.90),
            )
        }
    }

    fun dayRows(series: List<Pair<Long, Int>>, zone: ZoneId): List<AgpDayRow> {
        val rows = series.filter { it.second > 0 }
        // Only local dates that have readings get a row, so the list length is the number of days
        // with data, not the number of calendar days.
        val byDate = rows.groupBy { Instant.ofEpochMilli(it.first).atZone(zone).toLocalDate() }
        // The sorted map puts the rows in ascending date order.
        return byDate.toSortedMap().map { (date, group) ->
            val vals = group.map { it.second }
            AgpDayRow(
                date = date, count = vals.size,
                inRangeCount = vals.count { it in AgpBands.LOW..AgpBands.HIGH },
                sumMgDl = vals.sum().toLong(),
                veryLowCount = vals.count { it < AgpBands.VERY_LOW },
                veryHighCount = vals.count { it > AgpBands.VERY_HIGH },
            )
        }
    }

    /**
     * Each month adds up its day rows, and daysWithData is the number of those rows. build asks
     * for this only when there are more than 45 day rows.
     */
    fun monthRows(daily: List<AgpDayRow>): List<AgpMonthRow> =
        daily.groupBy { YearMonth.from(it.date) }.toSortedMap().map { (month, days) ->
            AgpMonthRow(
                month = month,
                daysWithData = days.size,
                count = days.sumOf { it.count },
                inRangeCount = days.sumOf { it.inRangeCount },
                sumMgDl = days.sumOf { it.sumMgDl },
                veryLowCount = days.sumOf { it.veryLowCount },
                veryHighCount = days.sumOf { it.veryHighCount },
            )
        }

    data class Splits(
        val weekday: AgpSplitRow?,
        val weekend: AgpSplitRow?,
        val night: AgpSplitRow?,
        val daytime: AgpSplitRow?,
    )

    fun splits(series: List<Pair<Long, Int>>, zone: ZoneId): Splits {
        /**
         * Only an empty input returns early. An input of only non-positive values still ends up as
         * four nulls, because splitRow returns null for every empty group.
         */
        if (series.isEmpty()) return Splits(null, null, null, null)
        val wd = mutableListOf<Pair<Long, Int>>(); val we = mutableListOf<Pair<Long, Int>>()
        val night = mutableListOf<Pair<Long, Int>>(); val day = mutableListOf<Pair<Long, Int>>()
        for (r in series.filter { it.second > 0 }) {
            val zdt = Instant.ofEpochMilli(r.first).atZone(zone)
            (if (zdt.dayOfWeek.value >= 6) we else wd) += r
            (if (zdt.hour < AgpBands.NIGHT_END_HOUR) night else day) += r
        }
        return Splits(
            weekday = splitRow("Dni powszednie (pon.–pt.)", wd),
            weekend = splitRow("Weekend (sob.–niedz.)", we),
            night = splitRow("Noc (00:00–06:00)", night),
            daytime = splitRow("Dzień (06:00–24:00)", day),
        )
    }

    private fun splitRow(label: String, group: List<Pair<Long, Int>>): AgpSplitRow? {
        if (group.isEmpty()) return null
        val vals = group.map { it.second }
        // Calling min and max here is fine because the empty case already returned null above.
        return AgpSplitRow(label, vals.size, vals.count { it in AgpBands.LOW..AgpBands.HIGH },
            vals.sum().toLong(), vals.min(), vals.max())
    }

    fun insulinSummary(events: List<ChartInsulinEvent>, days: Int): AgpInsulinSummary? {
        if (events.isEmpty()) return null
        // Every kind except AUTO_BASAL counts as a bolus. A bolus kind not listed in the detail
        // rows adds only to the total bolus row.
        val bolus = events.filter { it.kind != InsulinEventKind.AUTO_BASAL }
        val basal = events.filter { it.kind == InsulinEventKind.AUTO_BASAL }
        val bolusUnits = bolus.sumOf { it.units }
        val basalUnits = basal.sumOf { it.units }
        val total = bolusUnits + basalUnits
        // Each share is a percentage of the combined bolus and basal units, and it is null when
        // that total is zero. For example, 30 U of bolus and 10 U of basal give 75% and 25%.
        fun share(u: Double) = if (total > 0) u / total * 100.0 else null
        fun row(label: String, cnt: Int?, u: Double) = AgpInsulinRow(label, cnt, u, share(u))
        fun unitsOf(k: InsulinEventKind) = bolus.filter { it.kind == k }.sumOf { it.units }
        fun countOf(k: InsulinEventKind) = bolus.count { it.kind == k }
        val rows = listOf(
            row("Bolusy dostarczone (ogółem)", bolus.size, bolusUnits),
            row("— posiłkowe", countOf(InsulinEventKind.MEAL_BOLUS), unitsOf(InsulinEventKind.MEAL_BOLUS)),
            row("— korekcyjne", countOf(InsulinEventKind.CORRECTION), unitsOf(InsulinEventKind.CORRECTION)),
            row("— posiłkowe + korekcyjne", countOf(InsulinEventKind.MEAL_CORRECTION), unitsOf(InsulinEventKind.MEAL_CORRECTION)),
            row("— automatyczne (780G)", countOf(InsulinEventKind.AUTOMATIC_BOLUS), unitsOf(InsulinEventKind.AUTOMATIC_BOLUS)),
            row(
                "— ręczne / nierozpoznane",
                countOf(InsulinEventKind.MANUAL_BOLUS) + countOf(InsulinEventKind.UNKNOWN_BOLUS),
                unitsOf(InsulinEventKind.MANUAL_BOLUS) + unitsOf(InsulinEventKind.UNKNOWN_BOLUS),
            ),
            row("Automatyczna baza (mikrobolusy)", basal.size, basalUnits),
        )
        return AgpInsulinSummary(
            rows = rows,
            totalDailyInsulin = total,
            avgDailyInsulin = if (days > 0) total / days else null,
            maxBolusUnits = bolus.maxOfOrNull { it.units } ?: 0.0,
            days = days,
        )
    }

    fun daysInPeriod(startMillis: Long, endMillis: Long, zone: ZoneId): Int {
        val first = Instant.ofEpochMilli(startMillis).atZone(zone).toLocalDate()
        val last = Instant.ofEpochMilli(endMillis).atZone(zone).toLocalDate()
        // Both end dates are counted. A 14-day window from 22:00 to 22:00 touches 15 local dates
        // and returns 15. The result is never below 1.
        return (ChronoUnit.DAYS.between(first, last) + 1).toInt().coerceAtLeast(1)
    }

    /** Relative label for the cover ("ostatnie 14 dni", …). */
    fun windowLabel(windowMillis: Long): String {
        // Integer division drops any part of an hour.
        val hours = windowMillis / 3_600_000L
        if (hours < 24) {
            if (hours == 1L) return "ostatnia godzina"
            return "ostatnie $hours ${plural(hours.toInt(), "godziny", "godziny", "godzin")}"
        }
        // A span of 24 hours or more that is not a whole number of days is shown in hours, for
        // example 36 gives 36 hours.
        if (hours % 24 != 0L) return "ostatnie $hours godzin"
        val days = (hours / 24).toInt()
        return when (days) {
            1 -> "ostatnia doba"
            365 -> "ostatni rok"
            else -> "ostatnie $days dni"
        }
    }

    private fun plural(n: Int, one: String, few: String, many: String): String = when {
        n == 1 -> one
        // Counts ending in 2–4 take the middle form unless they end in 12–14. So 22 takes the
        // middle form, while 12 and 25 take the last form.
        n % 10 in 2..4 && n % 100 !in 12..14 -> few
        else -> many
    }
}
