/*
 * Projects a glucose reading in mg/dL 30 minutes ahead from timestamped samples, and flags an
 * approaching low. predict30 filters and sorts the samples, then picks either a weighted
 * regression over the recent window or the slope of the two newest samples. Both estimators feed
 * project, which extends the last value, damps a projected rise by insulin on board and clamps the
 * result to 40..400. predictsLow builds on predict30 to estimate the minutes until a threshold is
 * crossed, while smoothSavitzkyGolay smooths a plain value list on its own. The object holds no
 * state.
 */
package pl.elbenex.mglycemia.core.domain.analytics

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Krótkoterminowa prognoza SGV +30 min, opcjonalnie z korektą na IOB.
 *
 * Wybór estymatora trendu: przy co najmniej trzech próbkach z ostatnich
 * [WINDOW_MINUTES] minut liczymy regresję ważoną (wykładniczy zanik wagi,
 * połowa wagi co [WEIGHT_HALF_LIFE_MINUTES] min). Gdy rzutowana zmiana na
 * horyzoncie jest mniejsza niż szum ([NOISE_GUARD_RATIO] × odchylenie reszt),
 * trend jest zerowany. Gdy regresji nie da się policzyć, używamy nachylenia
 * z dwóch najnowszych próbek.
 *
 * IOB: jeśli [iob] podane, a trend jest rosnący, spłaszczamy rzutowany wzrost
 * o oczekiwany spadek przeliczony przez insulinowy współczynnik wrażliwości.
 */
object GlucoseForecast {

    const val HORIZON_MINUTES = 30
    private const val WINDOW_MINUTES = 20L
    private const val STALE_AFTER_MINUTES = 15.0
    private const val MAX_SLOPE_MG_DL_PER_MIN = 3.0
    private const val NOISE_GUARD_RATIO = 1.5
    private const val WEIGHT_HALF_LIFE_MINUTES = 7.0
    private const val MIN_MG_DL = 40
    private const val MAX_MG_DL = 400

    /**
     * Domyślny współczynnik wrażliwości na insulinę (mg/dL na jednostkę).
     */
    const val DEFAULT_INSULIN_SENSITIVITY_MG_DL_PER_UNIT = 40.0

    /**
     * Dolna granica współczynnika wrażliwości na insulinę.
     */
    const val MIN_INSULIN_SENSITIVITY = 10.0

    /**
     * Górna granica współczynnika wrażliwości na insulinę; wyższe wartości
     * są obcinane.
     */
    const val MAX_INSULIN_SENSITIVITY = 150.0

    /**
     * Domyślny czas działania insuliny w minutach (4 h).
     */
    const val DEFAULT_INSULIN_ACTION_MINUTES = 240.0

    /**
     * Przewidywany niski poziom: prognozowana wartość i liczba minut do
     * przekroczenia progu.
     */
    data class LowPrediction(
        val predictedMgDl: Int,
        val minutesToThreshold: Int
    )

    /**
     * Prognoza SGV za [HORIZON_MINUTES] minut. Próbki z wartością <= 0 są
     * pomijane; przy mniej niż dwóch poprawnych próbkach zwraca `null`.
     * Projekcja jest skracana proporcjonalnie do wieku ostatniego pomiaru
     * i wygasa po [STALE_AFTER_MINUTES] minutach.
     */
    fun predict30(
        points: List<Pair<Long, Int>>,
        nowMs: Long,
        iob: Double? = null,
        insulinSensitivityMgDlPerUnit: Double = DEFAULT_INSULIN_SENSITIVITY_MG_DL_PER_UNIT,
        insulinActionMinutes: Double = DEFAULT_INSULIN_ACTION_MINUTES
    ): Int? {
        /**
         * Timestamps in first are epoch milliseconds and values are in second. Non-positive values
         * count as missing, and sorting lets later steps take the newest samples from the end of
         * the list.
         */
        val valid = points.filter { it.second > 0 }.sortedBy { it.first }
        if (valid.size < 2) return null

        /**
         * Keeps samples no older than 20 minutes (1,200,000 ms) before nowMs; samples timestamped
         * after nowMs also stay in.
         */
        val recent = valid.filter { it.first >= nowMs - WINDOW_MINUTES * 60_000L }
        val isf = insulinSensitivityMgDlPerUnit.coerceIn(MIN_INSULIN_SENSITIVITY, MAX_INSULIN_SENSITIVITY)
        /**
         * Clamping the action time to 120..480 minutes keeps the horizon fraction in project
         * between 30/480 and 30/120.
         */
        val actionMin = insulinActionMinutes.coerceIn(120.0, 480.0)
        return if (recent.size >= 3) {
            // When the regression returns null, for example because all recent samples share one
            // timestamp, the two-sample estimator runs on the full valid list rather than only the
            // recent window.
            predictFromRegression(recent, nowMs, iob, isf, actionMin)
                ?: predictFromLastTwo(valid, nowMs, iob, isf, actionMin)
        } else {
            predictFromLastTwo(valid, nowMs, iob, isf, actionMin)
        }
    }

    private fun predictFromLastTwo(
        points: List<Pair<Long, Int>>,
        nowMs: Long,
        iob: Double?,
        sensitivity: Double,
        action: Double
    ): Int? {
        if (points.size < 2) return null
        val (t1, v1) = points[points.size - 2]
        val (t2, v2) = points[points.size - 1]
        val dtMin = (t2 - t1) / 60_000.0
        // A gap above 15 minutes, or duplicate or reversed timestamps, yields null instead of a
        // slope.
        if (dtMin <= 0.0 || dtMin > STALE_AFTER_MINUTES) return null

        val ageMin = (nowMs - t2) / 60_000.0
        if (ageMin > STALE_AFTER_MINUTES) return null

        // Example: 120 followed by 110 five minutes later gives -2 mg/dL per minute; any slope is
        // capped at ±3.
        val slope = ((v2 - v1) / dtMin).coerceIn(-MAX_SLOPE_MG_DL_PER_MIN, MAX_SLOPE_MG_DL_PER_MIN)
        // An age of 3 minutes gives a fade of 0.8 and a 24-minute horizon, so the example projects
        // 110 − 48 = 62. At 15 minutes of age the horizon reaches zero.
        val fade = (1.0 - ageMin / STALE_AFTER_MINUTES).coerceIn(0.0, 1.0)
        val horizonAdjusted = HORIZON_MINUTES * fade
        return project(v2.toDouble(), slope, horizonAdjusted, iob, sensitivity, action)
    }

    private fun predictFromRegression(
        points: List<Pair<Long, Int>>,
        nowMs: Long,
        iob: Double?,
        sensitivity: Double,
        action: Double
    ): Int? {
        val origin = points.first().first
        // Times become minutes relative to the oldest sample, so the sums work with small numbers.
        val xs = points.map { (it.first - origin) / 60_000.0 }
        val ys = points.map { it.second.toDouble() }

        val nowX = (nowMs - origin) / 60_000.0
        val decay = ln(2.0) / WEIGHT_HALF_LIFE_MINUTES
        // A sample 7 minutes before now weighs 0.5 and one 14 minutes before weighs 0.25; samples
        // at or after now weigh 1.
        val weights = xs.map { exp(-decay * (nowX - it).coerceAtLeast(0.0)) }
        val sumW = weights.sum()
        if (sumW <= 0.0) return null

        val meanX = weights.indices.sumOf { weights[it] * xs[it] } / sumW
        val meanY = weights.indices.sumOf { weights[it] * ys[it] } / sumW
        val sxx = weights.indices.sumOf { weights[it] * (xs[it] - meanX) * (xs[it] - meanX) }
        // A near-zero weighted spread of times leaves no usable slope, and null lets predict30
        // fall back.
        if (sxx <= 1e-9) return null
        val sxy = weights.indices.sumOf { weights[it] * (xs[it] - meanX) * (ys[it] - meanY) }

        val rawSlope = (sxy / sxx).coerceIn(-MAX_SLOPE_MG_DL_PER_MIN, MAX_SLOPE_MG_DL_PER_MIN)

        val residual = weights.indices.sumOf { i ->
            val e = ys[i] - (meanY + rawSlope * (xs[i] - meanX))
            weights[i] * e * e
        }
        // The noise is the weighted RMS of the residuals around the fitted line.
        val noise = sqrt(residual / sumW)
        val projectedDelta = abs(rawSlope) * HORIZON_MINUTES
        // Example: a slope of 0.1 projects 3 mg/dL, and with noise 4 the guard is 6, so the trend
        // is zeroed.
        val slope = if (projectedDelta < noise * NOISE_GUARD_RATIO) 0.0 else rawSlope

        val last = points.last()
        val ageMin = (nowMs - last.first) / 60_000.0
        val fade = (1.0 - ageMin / STALE_AFTER_MINUTES).coerceIn(0.0, 1.0)
        return project(last.second.toDouble(), slope, HORIZON_MINUTES * fade, iob, sensitivity, action)
    }

    private fun project(
        lastValue: Double,
        slopePerMinute: Double,
        minutes: Double,
        iob: Double?,
        sensitivity: Double,
        action: Double
    ): Int {
        val raw = lastValue + slopePerMinute * minutes
        // IOB is applied only when it is positive and the projection rises; flat or falling
        // projections pass through unchanged.
        val iobAdjusted = if (iob != null && iob > 0.0 && raw > lastValue) {
            // Spodziewany spadek od IOB na horyzoncie, przeliczony przez ISF
            // (mg/dL na jednostkę), nie większy niż sam rzutowany wzrost.
            val horizonFraction = HORIZON_MINUTES / action
            // Example: IOB 2, ISF 40 and action 240 give 2 × 40 × 0.125 = 10. A rise from 130 to
            // 150 then becomes 140, and a drop larger than the rise leaves exactly lastValue.
            val expectedDrop = (iob * sensitivity * horizonFraction).coerceAtMost(raw - lastValue)
            (raw - expectedDrop).coerceAtLeast(lastValue)
        } else {
            raw
        }
        return iobAdjusted.roundToInt().coerceIn(MIN_MG_DL, MAX_MG_DL)
    }

    /**
     * Czy prognoza w ciągu [minutesAhead] minut wyląduje poniżej [thresholdMgDl]
     * przy aktualnym trendzie. Zwraca [LowPrediction] lub `null`.
     * Nie odpala predykcji, jeśli aktualna glukoza już jest poniżej progu.
     */
    fun predictsLow(
        points: List<Pair<Long, Int>>,
        nowMs: Long,
        thresholdMgDl: Int,
        minutesAhead: Int = 20,
        iob: Double? = null
    ): LowPrediction? {
        // predict30 runs here with the default sensitivity and action time.
        val predicted = predict30(points, nowMs, iob) ?: return null
        if (predicted >= thresholdMgDl) return null
        val current = points.filter { it.second > 0 }.maxByOrNull { it.first }?.second ?: return null
        if (current < thresholdMgDl) return null

        // Jeśli trend neutralny/rosnący, nie ostrzegaj.
        val predictedDelta = predicted - current
        if (predictedDelta >= 0) return null

        // Linear interpolation over the full 30-minute horizon. Example: current 100, predicted
        // 70, threshold 80 gives (80−100)/(−30)×30 = 20 minutes, which is within the default of
        // 20.
        val minutesToThreshold = (thresholdMgDl - current).toDouble() / predictedDelta * HORIZON_MINUTES
        if (minutesToThreshold > minutesAhead) return null

        // toInt truncates toward zero, so 19.6 minutes is reported as 19.
        return LowPrediction(predicted, minutesToThreshold.toInt())
    }

    /**
     * 5-punktowe okno Savitzky–Golaya (wielomian kwadratowy). Dwa pierwsze
     * i dwa ostatnie elementy pozostają bez zmian, wygładzone wartości są
     * obcinane do zakresu [MIN_MG_DL]..[MAX_MG_DL].
     *
     * Listy krótsze niż 5 elementów zwracane bez zmian.
     */
    fun smoothSavitzkyGolay(values: List<Int>): List<Int> {
        if (values.size < 5) return values
        val out = values.toMutableList()
        for (i in 2..(values.size - 3)) {
            // The weights sum to 35, so a constant run passes through unchanged. The sum reads
            // from values, not out, so each window sees unsmoothed neighbours.
            val sum = -3 * values[i - 2] + 12 * values[i - 1] + 17 * values[i] +
                12 * values[i + 1] - 3 * values[i + 2]
            out[i] = (sum / 35.0).roundToInt().coerceIn(MIN_MG_DL, MAX_MG_DL)
        }
        return out
    }
}
