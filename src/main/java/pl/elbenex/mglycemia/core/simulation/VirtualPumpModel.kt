/*
 * Simulates a virtual pump in which every value is a pure function of the session minute, counted
 * from sessionStartMs and mapped onto a minute of day through startMinuteOfDay. Glucose is built
 * from a baseline, meal curves that repeat daily, a daily sine and short ripples. Trend, basal and
 * automatic boluses are derived from glucose or meal load, while IOB and meal boluses come from
 * the same MEALS table. sampleAt gathers one minute, and the two Between methods turn millisecond
 * windows into minutes through minuteAt. There is no mutable state, so calls may come in any order
 * and repeat with equal results.
 */
package pl.elbenex.mglycemia.core.simulation

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin
import pl.elbenex.mglycemia.ChartInsulinEvent
import pl.elbenex.mglycemia.InsulinEventKind
import pl.elbenex.mglycemia.core.domain.model.CgmTrend

/**
 * Deterministyczny model wirtualnej pompy do symulatora.
 *
 * [minuteAt] odwzorowuje czas 1:1 z [minute], co utrzymuje wykresy i okno insulinowe w zgodzie.
 */
class VirtualPumpModel(
    val sessionStartMs: Long,
    private val startMinuteOfDay: Int,
    val sensorStartMinute: Int = SENSOR_START_MINUTE,
) {

    /** Jedna probka sesji w danej minucie. */
    data class Sample(
        val minute: Int,
        val atMs: Long,
        val mgDl: Int,
        val trend: CgmTrend,
        val iob: Float,
        val basal: Float,
        val reservoirUnits: Float,
        val batteryPercent: Int,
        val sensorMinutes: Int?,
    )

    /**
     * The 60_000L literal makes the product Long, so large minute counts cannot overflow Int.
     */
    fun atMs(minute: Int): Long = sessionStartMs + minute * 60_000L

    /**
     * floorMod keeps the result in 0..1439 even for negative sums; for example, a start of 1380
     * (23:00) plus minute 120 gives 60 (01:00).
     */
    fun minuteOfDayAt(minute: Int): Int = Math.floorMod(startMinuteOfDay + minute, MINUTES_PER_DAY)

    /** Glukoza CGM w danej minucie sesji, deterministycznie. */
    fun glucoseAt(minute: Int): Int {
        val day = minuteOfDayAt(minute)
        val meals = mealEffect(day)
        // A sine with a one-day period and amplitude ±8 mg/dL, equal to zero at midnight and noon.
        val diurnal = sin(day.toDouble() / MINUTES_PER_DAY * 2.0 * PI) * 8.0
        val sessionMinute = minute.toDouble()
        // The ripple uses the session minute rather than the minute of day, so it does not repeat
        // daily; its amplitudes 4 and 2.5 bound it to ±6.5 mg/dL.
        val ripple = (sin(sessionMinute / 37.0) * 4.0) + (sin(sessionMinute / 11.0) * 2.5)
        // The sum is rounded first and then clamped to 50..300 mg/dL.
        return (meals + BASELINE_MG_DL + diurnal + ripple).roundToInt().coerceIn(MIN_MG_DL, MAX_MG_DL)
    }

    /** Trend z nachylenia na oknie 5 min. */
    fun trendAt(minute: Int): CgmTrend {
        // Glucose is an integer, so the slope moves in steps of 0.2; a rise of 10 mg/dL over 5
        // minutes gives 2.0, which is SINGLE_UP. At minutes 0..4 the earlier point is clamped to
        // minute 0.
        val slopePerMinute = (glucoseAt(minute) - glucoseAt((minute - TREND_WINDOW_MINUTES).coerceAtLeast(0))) /
            TREND_WINDOW_MINUTES.toDouble()
        return CgmTrend.fromRate(slopePerMinute)
    }

    /** IOB z bolusow posilkowych. Magnituda per posilek, moment per dzien (start to dzien 0). */
    fun iobAt(minute: Int): Float {
        var remainingUnits = 0.0
        for (meal in MEALS) {
            // Each meal adds its bolus with linear decay over 240 minutes; 60 minutes after
            // breakfast, 5.5 U contributes 5.5·(1−60/240)=4.125 U. Meals that fall before session
            // start still count.
            val deployedMinute = lastOccurrenceSessionMinute(meal.minuteOfDay, minute)
            val age = minute - deployedMinute
            // A negative age means the meal has not yet occurred today, and it is skipped.
            if (age in 0..INSULIN_ACTION_MINUTES) {
                remainingUnits += bolusUnits(meal) * (1.0 - age.toDouble() / INSULIN_ACTION_MINUTES)
            }
        }
        return remainingUnits.toFloat()
    }

    /** Wskazanie bazy w U/h, wokol 0.85 z delikatnym rytmem i skladowa posilkowa. Zawsze 0.2..3.0. */
    fun basalAt(minute: Int): Float {
        // The rhythm has a period of about 565 minutes (2π·90); the meal load adds 0.25 U/h per
        // 100 mg/dL of meal effect.
        val rhythm = sin(minute.toDouble() / 90.0) * 0.3
        val mealLoad = mealEffect(minuteOfDayAt(minute)) / 100.0 * 0.25
        return (0.85 + rhythm + mealLoad).coerceIn(0.2, 3.0).toFloat()
    }

    /** Zbiornik w U, liniowo malejacy w cyklu 4-dniowym. Zawsze 3.0..300.0. */
    fun reservoirAt(minute: Int): Float {
        // Session minute 0 lies 4320 minutes into the 4-day cycle, which gives 300−61.2−63=175.8
        // U. At session minute 1440 the cycle wraps and the reservoir jumps back to 300.
        val elapsedInCycle = Math.floorMod(minute + RESERVOIR_PHASE_MIN, RESERVOIR_CYCLE_MIN)
        val cycleMinutes = elapsedInCycle.toDouble()
        // DAILY_BOLUS_UNITS matches the sum of the MEALS boluses: 5.5+7+2+6.5=21 U.
        val dailyDraw = DAILY_BOLUS_UNITS * cycleMinutes / MINUTES_PER_DAY
        val basalDraw = 0.85 * cycleMinutes / 60.0
        return (RESERVOIR_CAPACITY - basalDraw - dailyDraw).coerceIn(3.0, RESERVOIR_CAPACITY).toFloat()
    }

    /** Bateria, liniowo schodzaca o 3% na dobe sesji. Zawsze 3..100. */
    fun batteryAt(minute: Int): Int =
        (100.0 - minute * BATTERY_PERCENT_PER_DAY / MINUTES_PER_DAY).roundToInt().coerceIn(3, 100)

    /** Pelna deterministyczna migawka stanu w danej minucie sesji. */
    fun sampleAt(minute: Int): Sample =
        Sample(
            minute = minute,
            atMs = atMs(minute),
            mgDl = glucoseAt(minute),
            trend = trendAt(minute),
            iob = iobAt(minute),
            basal = basalAt(minute),
            reservoirUnits = reservoirAt(minute),
            batteryPercent = batteryAt(minute),
            sensorMinutes = sensorMinutesAt(minute),
        )

    /** Wszystkie probki 1:1 w zakresie czasu, w chronologicznej kolejnosci rosnacej. */
    fun glucoseBetween(fromMs: Long, toMs: Long): List<Pair<Long, Int>> {
        // A reversed window yields nothing; when the window is valid, both ends are inclusive.
        if (toMs < fromMs) return emptyList()
        // Timestamps before session start clamp to minute 0, so a window wholly before the session
        // returns the single sample at minute 0.
        val fromMinute = minuteAt(fromMs)
        val toMinute = minuteAt(toMs)
        val out = ArrayList<Pair<Long, Int>>()
        // The walk runs backward from toMinute and is then reversed, so the output is ascending
        // with one pair per minute.
        var minute = toMinute
        while (minute >= fromMinute) {
            if (minute >= 0) out.add(atMs(minute) to glucoseAt(minute))
            minute--
        }
        out.reverse()
        return out
    }

    /** Bolusy posilkowe, bazal i automatyczne bolusy w danym oknie. */
    fun insulinEventsBetween(fromMs: Long, toMs: Long): List<ChartInsulinEvent> {
        if (toMs < fromMs) return emptyList()
        val fromMinute = minuteAt(fromMs)
        val toMinute = minuteAt(toMs)
        // Dla okien dluzszych niz 3 dni bazal co godzine zamiast co 5 min.
        val stepMinutes = if (toMinute - fromMinute > 3 * MINUTES_PER_DAY) 60 else BASAL_STEP_MINUTES
        val out = ArrayList<ChartInsulinEvent>()
        // A single minute can emit up to three events, in the order meal, basal, automatic; the
        // list is therefore ordered by minute.
        for (minute in fromMinute..toMinute) {
            val minuteOfDay = Math.floorMod(startMinuteOfDay + minute, MINUTES_PER_DAY)
            // Bolus posilkowy pojawia sie w minucie posilku w danym dniu.
            for (meal in MEALS) {
                // Only an exact match with the meal minute fires; since MEALS minutes are
                // distinct, each "virtual-bolus-$minute" key is unique.
                if (minuteOfDay == meal.minuteOfDay) {
                    out.add(
                        ChartInsulinEvent(
                            id = "virtual-bolus-$minute",
                            timestampMs = atMs(minute),
                            units = bolusUnits(meal),
                            kind = InsulinEventKind.MEAL_BOLUS,
                        ),
                    )
                }
            }
            // Bazal co [stepMinutes] min.
            if (minute % stepMinutes == 0) {
                // Units are the U/h rate times the step in hours; at 0.9 U/h with a 5-minute step
                // this gives 0.075 U. Steps align to session minutes, not to the clock.
                out.add(
                    ChartInsulinEvent(
                        id = "virtual-basal-$minute",
                        timestampMs = atMs(minute),
                        units = basalAt(minute) * stepMinutes / 60.0,
                        kind = InsulinEventKind.AUTO_BASAL,
                    ),
                )
            }
            // Automatyczny bolus co 30 min, gdy glukoza przekracza [AUTOMATIC_BOLUS_ABOVE_MG_DL].
            if (minute % 30 == 0 && glucoseAt(minute) > AUTOMATIC_BOLUS_ABOVE_MG_DL) {
                // A fixed 0.25 U is given on session minutes divisible by 30, only when glucose is
                // strictly above 180.
                out.add(
                    ChartInsulinEvent(
                        id = "virtual-auto-$minute",
                        timestampMs = atMs(minute),
                        units = AUTOMATIC_BOLUS_UNITS,
                        kind = InsulinEventKind.AUTOMATIC_BOLUS,
                    ),
                )
            }
        }
        return out
    }

    /**
     * Division truncates toward zero and negative offsets clamp to 0, so this inverts atMs only
     * for minute-aligned times at or after the start.
     */
    fun minuteAt(ms: Long): Int = ((ms - sessionStartMs) / 60_000L).toInt().coerceAtLeast(0)

    /** Minuty od startu sensora. Null przed startem sensora. */
    fun sensorMinutesAt(minute: Int): Int? = if (minute >= sensorStartMinute) minute - sensorStartMinute else null

    // --- Wewnetrznosci ----------------------------------------------------

    private fun mealEffect(dayMinute: Int): Double {
        var effect = 0.0
        for (meal in MEALS) {
            // The elapsed time wraps at midnight, so a late meal from the previous day still
            // counts; beyond 300 minutes it is dropped.
            val elapsed = Math.floorMod(dayMinute - meal.minuteOfDay, MINUTES_PER_DAY).toDouble()
            // Worked example: lunch (70 g) after 60 minutes gives 140·(1−e^−2.4)·e^(−60/95) ≈
            // 140·0.909·0.532 ≈ 67.7 mg/dL.
            if (elapsed > MEAL_TAIL_MINUTES) continue
            // Narastanie wysycone razy szybki zanik.
            effect += meal.carbs * CARB_RISE_PER_GRAM *
                (1.0 - exp(-elapsed / MEAL_RISE_MINUTES)) *
                exp(-elapsed / MEAL_DECAY_MINUTES)
        }
        // Overlapping meal curves add together.
        return effect
    }

    /**
     * A ratio of 10 g per unit means 70 g needs 7 U.
     */
    private fun bolusUnits(meal: Meal): Double = meal.carbs / INSULIN_CARB_RATIO

    /** Minuta sesji posilku, ktory ostatnio przypadl przed danym [minute] (posilki powtarzaja sie co dzien). */
    private fun lastOccurrenceSessionMinute(mealMinuteOfDay: Int, minute: Int): Int {
        val nowOfSession = startMinuteOfDay + minute
        var deployOfSession = mealMinuteOfDay
        // The occurrence steps forward a day at a time while the next one is not after now. For a
        // start at 480 with minute 0 and breakfast at 450, the result is −30, which gives age 30.
        while (deployOfSession + MINUTES_PER_DAY <= nowOfSession) deployOfSession += MINUTES_PER_DAY
        return deployOfSession - startMinuteOfDay
    }

    data class Meal(val minuteOfDay: Int, val carbs: Double)

    companion object {
        /**
         * The session is sampled once per minute.
         */
        const val SAMPLE_MINUTES = 1

        /** Minuta sesji, w ktorej startuje sensor. */
        const val SENSOR_START_MINUTE = 360
        /**
         * This equals 1080.
         */
        const val SENSOR_OFFSET_AT_START = SENSOR_START_MINUTE * 3
        const val WARMUP_MINUTES = 120
        const val TREND_WINDOW_MINUTES = 5

        /** Wypelnienie sesji wstecz, jedna doba. */
        const val BACKFILL_MINUTES = 24 * 60

        const val BASAL_STEP_MINUTES = 5

        const val AUTOMATIC_BOLUS_UNITS = 0.25
        const val AUTOMATIC_BOLUS_ABOVE_MG_DL = 180

        private const val MINUTES_PER_DAY = 24 * 60
        private const val BASELINE_MG_DL = 115.0
        private const val MIN_MG_DL = 50
        private const val MAX_MG_DL = 300
        private const val CARB_RISE_PER_GRAM = 2.0
        private const val MEAL_RISE_MINUTES = 25.0
        private const val MEAL_DECAY_MINUTES = 95.0
        private const val MEAL_TAIL_MINUTES = 300.0
        private const val INSULIN_ACTION_MINUTES = 240
        private const val INSULIN_CARB_RATIO = 10.0

        // Cykl zbiornika.
        private const val RESERVOIR_CAPACITY = 300.0
        /**
         * At 1440 minutes per day, this is 5760 minutes.
         */
        private const val RESERVOIR_CYCLE_MIN = 4 * MINUTES_PER_DAY // wymiana co 4 dni
        private const val RESERVOIR_PHASE_MIN = 3 * MINUTES_PER_DAY // sesja startuje 3 dni po wymianie
        private const val DAILY_BOLUS_UNITS = 21.0
        /**
         * Battery falls by 3% per day; after 2 days, 100−6 gives 94%.
         */
        private const val BATTERY_PERCENT_PER_DAY = 3.0

        /** Posilki powtarzane codziennie (minuta doby, weglowodany w g). */
        val MEALS = listOf(
            Meal(7 * 60 + 30, 55.0),  // sniadanie
            Meal(13 * 60, 70.0),       // obiad
            Meal(16 * 60, 20.0),       // przekaska
            Meal(19 * 60, 65.0),       // kolacja
        )
    }
}
