/*
 * Draws an hour-of-day glucose profile card. hourlyStats reduces the timestamped readings to
 * per-hour means, minimums and maximums plus one overall median, and a Canvas draws them. The
 * canvas width is split into 24 equal slots, one per hour. Each hour with a mean gets a coloured
 * bar and a thin min–max line, drawn over a shaded 70–180 band with threshold lines. If no hour
 * has a mean, only an empty-state text is shown; otherwise hour labels and two legend lines follow
 * the chart.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.elbenex.mglycemia.GlucoseUnit
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.ui.analytics.hourlyStats
import pl.elbenex.mglycemia.ui.theme.GlucoseHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseInRange
import pl.elbenex.mglycemia.ui.theme.GlucoseLow
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryLow

@Composable
fun HourlyProfileCard(
    glucoseHistory: List<Pair<Long, Int>>,
    unit: GlucoseUnit,
    modifier: Modifier = Modifier,
) {
    // Keyed on the history list, so the statistics are recomputed only when an unequal list
    // arrives, not on every recomposition.
    val stats = remember(glucoseHistory) { hourlyStats(glucoseHistory) }
    // An hour whose mean is null is treated throughout as having no data, so the chart is skipped
    // only when all hours are null.
    val hasData = stats.means.any { it != null }
    val gridColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant

    SectionCard(
        modifier = modifier,
        title = stringResource(R.string.agp_profile_title),
        subtitle = stringResource(R.string.agp_profile_subtitle),
    ) {
        if (!hasData) {
            Text(
                text = stringResource(R.string.agp_profile_empty),
                style = MaterialTheme.typography.bodySmall.copy(color = labelColor),
            )
            // Leaving the SectionCard content lambda here also skips the hour labels and legend
            // below.
            return@SectionCard
        }

        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Narrow layouts under 360dp get a shorter chart.
            val chartHeight = if (maxWidth < 360.dp) 120.dp else 150.dp
            Box(Modifier.fillMaxWidth().height(chartHeight)) {
                Canvas(Modifier.fillMaxWidth().height(chartHeight)) {
                    // The vertical axis is fixed at 40–300 whatever the display unit, so 70 and
                    // 180 are always at the same heights.
                    val yMin = 40f
                    val yMax = 300f
                    val yRange = yMax - yMin
                    // Maps a value to a canvas y, with higher values nearer the top. Example: on a
                    // 150px canvas, 170 gives 150 − 130/260·150 = 75, the middle. Values outside
                    // the axis are clamped, so 20 lands on the bottom edge.
                    fun yFor(v: Float): Float {
                        val clamped = v.coerceIn(yMin, yMax)
                        return size.height - (clamped - yMin) / yRange * size.height
                    }
                    // Each bar fills 62% of its slot, leaving 19% of the slot as a gap on each
                    // side.
                    val barWidth = size.width / 24f * 0.62f
                    val slot = size.width / 24f

                    // Tło strefy docelowej
                    drawRect(
                        color = GlucoseInRange.copy(alpha = 0.08f),
                        topLeft = Offset(0f, yFor(180f)),
                        size = Size(size.width, yFor(70f) - yFor(180f)),
                    )
                    // Linie progowe
                    drawLine(gridColor, Offset(0f, yFor(180f)), Offset(size.width, yFor(180f)), 1.dp.toPx())
                    drawLine(gridColor, Offset(0f, yFor(70f)), Offset(size.width, yFor(70f)), 1.dp.toPx())

                    // Słupki średnich godzinowych
                    for (h in stats.means.indices) {
                        val mean = stats.means[h] ?: continue
                        // Centres the bar in its hour slot. Example: a 240px width gives slot 10
                        // and bar 6.2, so hour 3 starts at 30 + 1.9 = 31.9.
                        val x = h * slot + (slot - barWidth) / 2f
                        val y = yFor(mean.toFloat())
                        // Boundaries are asymmetric: 54 counts as low, 70 and 180 are in range,
                        // and 250 is high, not very high.
                        val barColor = when {
                            mean < 54 -> GlucoseVeryLow
                            mean < 70 -> GlucoseLow
                            mean <= 180 -> GlucoseInRange
                            mean <= 250 -> GlucoseHigh
                            else -> GlucoseVeryHigh
                        }
                        // Bars rise from the canvas bottom to the mean's height.
                        drawRoundRect(
                            color = barColor,
                            topLeft = Offset(x, y),
                            size = Size(barWidth, size.height - y),
                            cornerRadius = CornerRadius(4.dp.toPx()),
                        )
                    }

                    // Linie min–max (cienkie)
                    for (h in stats.means.indices) {
                        // The range line is drawn only for hours that also have a bar. It goes at
                        // the slot centre, after the bars, so it stays visible on top of them.
                        if (stats.means[h] == null) continue
                        val mn = stats.mins[h] ?: continue
                        val mx = stats.maxs[h] ?: continue
                        val x = h * slot + slot / 2f
                        drawLine(gridColor, Offset(x, yFor(mn.toFloat())), Offset(x, yFor(mx.toFloat())), 1.dp.toPx())
                    }

                    // Mediana
                    stats.median?.let { med ->
                        val y = yFor(med.toFloat())
                        // The median is drawn last, so it lies across all bars and range lines.
                        drawLine(
                            labelColor.copy(alpha = 0.75f),
                            Offset(0f, y),
                            Offset(size.width, y),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                }
            }
        }

        // Etykiety godzinowe
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each of the four labels takes a quarter of the width, which is six hour slots, so
            // each label starts at the slot of the hour it names.
            listOf("00", "06", "12", "18").forEach { label ->
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall.copy(color = labelColor, fontSize = 9.sp),
                )
            }
        }

        // The legend formats the 70 and 180 thresholds in the user's chosen unit.
        Spacer(Modifier.height(8.dp))
        // Legenda
        Text(
            text = stringResource(
                R.string.agp_profile_note,
                formatGlucose(70, unit),
                formatGlucose(180, unit),
            ),
            style = MaterialTheme.typography.labelSmall.copy(color = labelColor, fontSize = 10.sp),
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = stringResource(R.string.agp_profile_band_note),
            style = MaterialTheme.typography.labelSmall.copy(color = labelColor, fontSize = 10.sp),
        )
    }
}
