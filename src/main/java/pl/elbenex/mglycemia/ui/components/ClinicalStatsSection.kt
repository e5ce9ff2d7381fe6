/*
 * Renders a card of glucose statistics from an AgpStats summary and the live PumpUiState: a
 * stability chip, a five-band time-in-range bar with its legend and per-band rows, paired metric
 * tiles for mean/SD, CV, GMI and min/max, and an optional prediction and rate-of-change row.
 * Glucose fields are taken in mg/dL and converted to the user's unit only when drawn:
 * formatGlucose handles whole values and unitFactor divides SD and rate of change.
 * ClinicalStatsSection lays out the card and hands the pieces to TirSegmentedBar, MetricTile,
 * BandRow and LegendItem, which keep no state except the animated segment widths. Each missing
 * value falls back to a placeholder string, so the card still renders fully when there are no
 * readings.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import pl.elbenex.mglycemia.GlucoseUnit
import pl.elbenex.mglycemia.PumpUiState
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.ui.analytics.AgpStats
import pl.elbenex.mglycemia.ui.theme.RenderProfile
import pl.elbenex.mglycemia.ui.theme.GlucoseHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseInRange
import pl.elbenex.mglycemia.ui.theme.GlucoseLow
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryLow
import pl.elbenex.mglycemia.ui.theme.InsulinBolus
import pl.elbenex.mglycemia.ui.theme.GlucoseHighText
import pl.elbenex.mglycemia.ui.theme.GlucoseInRangeText
import pl.elbenex.mglycemia.ui.theme.GlucoseLowText
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryHighText
import pl.elbenex.mglycemia.ui.theme.GlucoseVeryLowText

/**
 * Clinical stats block — Time-in-Range distribution bar, mean/SD, CV, GMI,
 * min/max and, when prediction is on or there is data, the predicted
 * value in 30 minutes and the rate of change.
 */
@Composable
fun ClinicalStatsSection(
    state: PumpUiState,
    stats: AgpStats,
    modifier: Modifier = Modifier
) {
    // Read once and passed to every formatter below, so all values on the card use the same
    // display unit.
    val unit = state.unit
    // clip comes before background so the fill takes the rounded 24.dp shape, and the border is
    // drawn with the same shape so its outline follows those corners. padding comes last, so it
    // insets the content rather than the border.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(24.dp))
            .padding(20.dp)
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the titles whatever width is left after the chip is measured, so a
            // long localized title shrinks or wraps instead of pushing the chip off the card.
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.agp_title),
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.2.sp
                    )
                )
                // The range limits are fixed at 70 and 180 mg/dL and pass through formatGlucose,
                // so in mmol the subtitle shows the converted bounds rather than the raw numbers.
                Text(
                    stringResource(
                        R.string.agp_subtitle,
                        formatGlucose(70, unit),
                        formatGlucose(180, unit)
                    ),
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f)
                    )
                )
            }
            // The stability chip appears only when stats report data; otherwise the header shows
            // the titles alone.
            if (stats.hasData) {
                Spacer(Modifier.width(8.dp))
                // One colour drives the background tint at 15% alpha, the icon and the text. A
                // stable result shows a check in the in-range colour, and anything else shows an
                // info icon in the high-glucose colour.
                val chipColor = if (stats.isStable) GlucoseInRangeText else GlucoseHighText
                Row(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(chipColor.copy(alpha = 0.15f))
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is decorative, because the text beside it already states stable or
                    // variable.
                    Icon(
                        imageVector = if (stats.isStable) Icons.Default.CheckCircle else Icons.Default.Info,
                        contentDescription = null,
                        modifier = Modifier.size(13.dp),
                        tint = chipColor
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(
                        stringResource(
                            if (stats.isStable) R.string.agp_stable else R.string.agp_variable
                        ),
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = chipColor,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // ---- TIR distribution bar ----
        TirSegmentedBar(stats = stats, unit = unit)

        Spacer(Modifier.height(18.dp))

        // Mean / SD / CV / GMI / min-max tiles
        TwoPane(
            left = { tileModifier ->
                MetricTile(
                    label = stringResource(R.string.agp_mean),
                    value = stats.meanMgDl?.let { formatGlucose(it.roundToInt(), unit) }
                        ?: stringResource(R.string.agp_no_value),
                    subtitle = stats.sdMgDl
                        ?.let { stringResource(R.string.agp_sd_format, formatDecimal(it / unitFactor(unit))) }
                        ?: stringResource(R.string.agp_no_data),
                    modifier = tileModifier
                )
            },
            right = { tileModifier ->
                MetricTile(
                    label = stringResource(R.string.agp_cv),
                    value = stats.cvPercent?.let { formatPercent(it) }
                        ?: stringResource(R.string.agp_no_value),
                    subtitle = stringResource(R.string.agp_cv_target),
                    modifier = tileModifier,
                    // stable -> in-range text colour; otherwise high
                    valueColor = if (stats.hasData) {
                        if (stats.isStable) GlucoseInRangeText else GlucoseHighText
                    } else {
                        // Null makes MetricTile fall back to onSurface, so the no-value
                        // placeholder is not tinted as if the data were variable.
                        null
                    }
                )
            }
        )

        Spacer(Modifier.height(12.dp))

        // In both tile rows, each lambda passes the tileModifier from TwoPane straight to
        // MetricTile, so any sizing TwoPane applies reaches the tile itself.
        TwoPane(
            left = { tileModifier ->
                MetricTile(
                    label = stringResource(R.string.agp_gmi),
                    value = stats.gmiPercent?.let { formatPercent(it) }
                        ?: stringResource(R.string.agp_no_value),
                    subtitle = stringResource(R.string.agp_gmi_target),
                    modifier = tileModifier
                )
            },
            right = { tileModifier ->
                val min = stats.minMgDl
                val max = stats.maxMgDl
                MetricTile(
                    label = stringResource(R.string.agp_min_max),
                    value = if (min != null && max != null) {
                        "${formatGlucose(min, unit)} – ${formatGlucose(max, unit)}"
                    } else {
                        // Min/max is shown only when both ends exist; if either bound is missing,
                        // the placeholder appears instead of half a range.
                        stringResource(R.string.agp_no_value)
                    },
                    subtitle = if (stats.hasData) {
                        // The subtitle counts totalReadings when there is data and switches to the
                        // no-data string otherwise.
                        stringResource(R.string.agp_readings_count, stats.totalReadings)
                    } else {
                        stringResource(R.string.agp_no_data)
                    },
                    modifier = tileModifier
                )
            }
        )

        // ---- Predictive line (only when the model is on or there is data) ----
        if (state.predictionEnabled || stats.hasData) {
            // This row appears when the model is enabled or there is data. With prediction off but
            // readings present, it still shows, with the "off" subtitle.
            Spacer(Modifier.height(12.dp))
            TwoPane(
                left = { tileModifier ->
                    val mgDl = state.predicted30
                    MetricTile(
                        label = stringResource(R.string.agp_prediction_title),
                        value = mgDl?.let { "${formatGlucose(it, unit)} ${unitLabel(unit)}" }
                            ?: stringResource(R.string.agp_no_value),
                        subtitle = stringResource(
                            if (state.predictionEnabled) {
                                // The subtitle only reports whether the model is enabled;
                                // predicted30 is shown whenever it is non-null, whatever this flag
                                // says.
                                R.string.agp_prediction_model
                            } else {
                                R.string.agp_prediction_off
                            }
                        ),
                        modifier = tileModifier,
                        valueColor = mgDl?.let { predictedTextColor(it) }
                    )
                },
                right = { tileModifier ->
                    val rocMgDlPerMin = state.rocMgDlPerMin
                    MetricTile(
                        label = stringResource(R.string.agp_roc_title),
                        value = rocMgDlPerMin?.let {
                            // Convert the rate into the display unit.
                            val perMinShown = it / unitFactor(unit)
                            // %+.2f forces a sign and two decimals. In mg/dL, a rate of 1.5 shows
                            // as +1.50; in mmol, -2.0 mg/dL/min becomes -2.0 / 18.0182 ≈ -0.11.
                            // The locale from appLocale() decides the decimal separator.
                            String.format(appLocale(), "%+.2f %s/min", perMinShown, unitLabel(unit))
                        } ?: stringResource(R.string.agp_no_value),
                        subtitle = stringResource(R.string.agp_roc_subtitle),
                        modifier = tileModifier,
                        valueColor = InsulinBolus
                    )
                }
            )
        }
    }
}

// -------------------------------------------------------------------------------------
// TIR segmented bar
// -------------------------------------------------------------------------------------

/**
 * Five-segment colour bar (very-low -> very-high) plus a percent-in-range
 * headline, a one-line legend and per-band rows.
 */
@Composable
private fun TirSegmentedBar(stats: AgpStats, unit: GlucoseUnit) {
    // The five band percents are read once. hasData here comes from totalReadings, not from
    // stats.hasData, and it gates the headline, the legend values and the band rows.
    val veryLow = stats.veryLowPercent
    val low = stats.lowPercent
    val inRange = stats.inRangePercent
    val high = stats.highPercent
    val veryHigh = stats.veryHighPercent
    val hasData = stats.totalReadings > 0

    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title take the leftover width while the headline percent keeps
            // its natural size on a single line.
            Text(
                stringResource(
                    R.string.agp_tir_title,
                    formatGlucose(70, unit),
                    formatGlucose(180, unit)
                ),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold)
            )
            Spacer(Modifier.width(8.dp))
            // The headline is the in-range percent, or the placeholder when there are no readings,
            // so an empty dataset shows no percentage at all.
            Text(
                if (hasData) formatPercent(inRange) else stringResource(R.string.agp_no_value),
                style = MaterialTheme.typography.headlineMedium.copy(
                    color = GlucoseInRangeText,
                    fontWeight = FontWeight.ExtraBold
                ),
                maxLines = 1
            )
        }
        Spacer(Modifier.height(10.dp))

        // weight-based row so any small percent never collapses to zero width.
        Row(
            Modifier
                .fillMaxWidth()
                .height(16.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
        ) {
            // The order is fixed from very low to very high, so the bar reads left to right in
            // rising glucose. A band at or below zero emits nothing, and the surfaceVariant track
            // shows through only when every band is empty.
            Segment(veryLow, GlucoseVeryLow, "veryLow")
            Segment(low, GlucoseLow, "low")
            Segment(inRange, GlucoseInRange, "inRange")
            Segment(high, GlucoseHigh, "high")
            Segment(veryHigh, GlucoseVeryHigh, "veryHigh")
        }

        Spacer(Modifier.height(10.dp))

        // ---- One-line legend ----
        // Shows "--" when there are no readings yet.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // The low legend sums both bands below range, so veryLow 1.2 plus low 3.0 gives 4.2.
            // The high item likewise sums high and veryHigh.
            LegendItem(
                GlucoseLow,
                stringResource(R.string.agp_legend_low_format, formatGlucose(70, unit)),
                if (hasData) formatPercent(veryLow + low) else "--"
            )
            LegendItem(
                GlucoseInRange,
                stringResource(R.string.agp_legend_in_range),
                if (hasData) formatPercent(inRange) else "--"
            )
            LegendItem(
                GlucoseHigh,
                stringResource(R.string.agp_legend_high_format, formatGlucose(180, unit)),
                if (hasData) formatPercent(high + veryHigh) else "--"
            )
        }

        // Without readings the per-band rows are skipped entirely, leaving only the legend's --
        // values.
        if (hasData) {
            Spacer(Modifier.height(10.dp))
            // Per-band breakdown outside the target range.
            BandRow(
                stringResource(R.string.agp_band_very_low, formatGlucose(54, unit)),
                formatPercent(veryLow),
                GlucoseVeryLowText
            )
            // Band labels are built from fixed mg/dL cut-offs passed through formatGlucose, and
            // only the percent comes from stats. Changing a cut-off here changes the text, not how
            // readings are counted.
            BandRow(
                stringResource(R.string.agp_band_low, formatGlucose(54, unit), formatGlucose(69, unit)),
                formatPercent(low),
                GlucoseLowText
            )
            BandRow(
                stringResource(R.string.agp_band_high, formatGlucose(181, unit), formatGlucose(250, unit)),
                formatPercent(high),
                GlucoseHighText
            )
            BandRow(
                stringResource(R.string.agp_band_very_high, formatGlucose(250, unit)),
                formatPercent(veryHigh),
                GlucoseVeryHighText
            )
        }
    }
}

/**
 * Shows one label/value line. The label's weight(1f) pushes the coloured value to the right edge,
 * and both texts are held to one line.
 */
@Composable
private fun BandRow(label: String, value: String, color: Color) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant),
            maxLines = 1
        )
        Text(
            value,
            style = MaterialTheme.typography.labelSmall.copy(
                color = color,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
    }
}

@Composable
private fun RowScope.Segment(percent: Double, color: Color, name: String) {
    // Returning early emits no Box, because a Row weight must be greater than zero; a band with no
    // share also takes no space.
    if (percent <= 0.0) return
    // animateFloatAsState starts at the first target and then eases to each new percent over 450
    // ms, or jumps at once via snap() under RenderProfile.lite. The label tir-name keeps the five
    // animations apart in tooling.
    val anim by animateFloatAsState(
        targetValue = percent.toFloat(),
        animationSpec = if (RenderProfile.lite) snap() else tween(450),
        label = "tir-$name"
    )
    // Weights are relative, so the percents need not add up to 100: segments of 5, 70 and 25 take
    // those fractions of the width. coerceAtLeast keeps every weight above zero.
    Box(
        Modifier
            .weight(anim.coerceAtLeast(0.01f))
            .height(16.dp)
            .background(color)
    )
}

/**
 * Draws a colour dot, a muted label with a colon and a bold value. Inside the FlowRow, whole items
 * wrap to a new line when the card is narrow.
 */
@Composable
private fun LegendItem(color: Color, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color)
        )
        Spacer(Modifier.width(5.dp))
        Text(
            "$label: ",
            style = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant),
            maxLines = 1
        )
        Text(
            value,
            style = MaterialTheme.typography.labelSmall.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 1
        )
    }
}

/**
 * Shared tile for every metric. Each text is capped at two lines with an ellipsis so long
 * translations cannot stretch the tile, and a null valueColor falls back to onSurface.
 */
@Composable
private fun MetricTile(
    label: String,
    value: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    valueColor: Color? = null
) {
    // The caller's modifier is applied first, then clip before background, so the half-transparent
    // fill keeps its 16.dp corners.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(14.dp)
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Medium
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(4.dp))
        Text(
            value,
            style = MaterialTheme.typography.titleLarge.copy(
                color = valueColor ?: MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(2.dp))
        Text(
            subtitle,
            style = MaterialTheme.typography.labelSmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                fontSize = 10.sp
            ),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Divisor that turns an mg/dL quantity into the display unit. 1.0 leaves mg/dL unchanged, while in
 * MMOL an SD of 36 mg/dL becomes 36 / 18.0182 ≈ 2.00. It is used for SD and rate of change, which
 * are shown as decimals rather than through formatGlucose.
 */
private fun unitFactor(unit: GlucoseUnit): Double =
    if (unit == GlucoseUnit.MMOL) MGDL_PER_MMOL else 1.0

/**
 * Colours a predicted value by raw mg/dL cut-offs, whatever the display unit: 53 is very low,
 * 54–69 low, 70–180 in range, 181–250 high, and 251 or more very high. The first matching branch
 * wins, so the order of the checks sets the band edges.
 */
@Composable
private fun predictedTextColor(mgDl: Int): Color = when {
    mgDl < 54 -> GlucoseVeryLowText
    mgDl < 70 -> GlucoseLowText
    mgDl <= 180 -> GlucoseInRangeText
    mgDl <= 250 -> GlucoseHighText
    else -> GlucoseVeryHighText
}
