/*
 * Draws a daily time-in-range bar chart from (timestamp, value) glucose pairs. The history is
 * reduced to per-day entries by DailyTir, and each day becomes one bar in an equal-width slot,
 * crossed by a 70% target line. Date labels, a day count and an optional median follow below the
 * chart. The remember keys mean the daily list and median are recomputed only when the history or
 * the daily list changes.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.core.domain.analytics.DailyTir
import pl.elbenex.mglycemia.ui.theme.GlucoseHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseInRange
import pl.elbenex.mglycemia.ui.theme.GlucoseLow

/**
 * Karta „Czas w zakresie w czasie" — słupkowy wykres dzienny TIR.
 *
 * Rysuje kolumnę na każdy dzień okna, z linią celu (70%) jako punktem odniesienia,
 * a pod wykresem liczbę dni i medianę dziennego TIR.
 */
@Composable
fun TirTrendCard(
    glucoseHistory: List<Pair<Long, Int>>,
    modifier: Modifier = Modifier,
) {
    val daily = remember(glucoseHistory) { DailyTir.daily(glucoseHistory) }
    val medianPct = remember(daily) { DailyTir.medianInRangePercent(daily) }
    val locale = appLocale()
    val dateFormat = remember(locale) { DateTimeFormatter.ofPattern("dd.MM") }
    val subtitleColor = MaterialTheme.colorScheme.onSurfaceVariant

    SectionCard(
        modifier = modifier,
        title = stringResource(R.string.tir_trend_title),
        subtitle = stringResource(R.string.tir_trend_subtitle),
    ) {
        // The early return is required: the code below calls daily.first() and divides the width
        // by daily.size, which would fail or give infinite slots on an empty list.
        if (daily.isEmpty()) {
            Text(
                text = stringResource(R.string.tir_trend_empty),
                style = MaterialTheme.typography.bodySmall.copy(color = subtitleColor),
            )
            return@SectionCard
        }

        Canvas(modifier = Modifier.fillMaxWidth().height(140.dp)) {
            val w = size.width
            val h = size.height
            // Linia celu 70% (30% wysokości od szczytu).
            val targetY = 0.3f * h
            drawLine(
                color = GlucoseInRange.copy(alpha = 0.55f),
                start = Offset(0f, targetY),
                end = Offset(w, targetY),
                strokeWidth = 1.dp.toPx(),
            )

            // Each day gets an equal share of the width, and the bar is centred in it. For
            // example, w = 700px and 14 days give a 50px slot and a 35px bar (unless the 18dp cap
            // is smaller), so bar 0 starts at 7.5px.
            val barSlot = w / daily.size
            val barWidth = (barSlot * 0.7f).coerceAtMost(18.dp.toPx())
            daily.forEachIndexed { index, day ->
                val barH = (day.inRangePercent / 100.0).toFloat().coerceIn(0f, 1f) * h
                // Checks run from the highest threshold down, so 72% uses the in-range colour, 55%
                // the high colour and 40% the low colour.
                val color = when {
                    day.inRangePercent >= 70.0 -> GlucoseInRange
                    day.inRangePercent >= 50.0 -> GlucoseHigh
                    else -> GlucoseLow
                }
                val left = index * barSlot + (barSlot - barWidth) / 2f
                drawRoundRect(
                    color = color,
                    topLeft = Offset(left, h - barH),
                    size = Size(barWidth, barH),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                )
            }
        }

        // Etykiety dat: start / środek (gdy dni więcej niż 2) / ostatni dzień okna.
        Spacer(modifier = Modifier.height(6.dp))
        val labelStyle = MaterialTheme.typography.labelSmall.copy(
            color = subtitleColor,
            fontWeight = FontWeight.SemiBold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(dateFormat.format(daily.first().date), style = labelStyle)
            // The middle label appears only for three or more days; with two days, index 1 would
            // repeat the last date. For 7 days, size / 2 picks index 3.
            if (daily.size > 2) {
                Text(dateFormat.format(daily[daily.size / 2].date), style = labelStyle)
            }
            Text(dateFormat.format(daily.last().date), style = labelStyle)
        }

        Spacer(modifier = Modifier.height(8.dp))
        val days = stringResource(R.string.tir_trend_days_format, daily.size)
        // When the median is null, the suffix is empty and only the day count is shown; otherwise
        // it is appended after a " · " separator.
        val medianSuffix = medianPct
            ?.let { " · " + stringResource(R.string.tir_trend_median_format, formatPercent(it, 0)) }
            .orEmpty()
        Text(
            text = days + medianSuffix,
            style = MaterialTheme.typography.labelSmall.copy(
                color = subtitleColor,
                fontSize = 10.sp,
            ),
        )
    }
}
