/*
 * Renders a guide card listing AGP target thresholds inside a SectionCard: a note row with an
 * icon, then five label–value rows built by TargetRow. Threshold labels are formatted for the
 * given GlucoseUnit, while target values come straight from string resources. Each row gets its
 * own colour, so only the label text depends on the unit.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import pl.elbenex.mglycemia.GlucoseUnit
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.ui.theme.AccentCyan
import pl.elbenex.mglycemia.ui.theme.AccentCyanText
import pl.elbenex.mglycemia.ui.theme.GlucoseInRangeText
import pl.elbenex.mglycemia.ui.theme.GlucoseLowText

/**
 * Karta z progami docelowymi AGP (TIR, poniżej zakresu, hipoglikemia, CV, GMI).
 */
@Composable
fun AgpTargetsGuideCard(
    unit: GlucoseUnit,
    modifier: Modifier = Modifier
) {
    SectionCard(modifier = modifier, title = stringResource(R.string.agp_targets_title)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // contentDescription is null because the icon is decorative; the note text next to it
            // carries the meaning for accessibility.
            Icon(Icons.Default.Security, contentDescription = null, modifier = Modifier.size(18.dp), tint = AccentCyan)
            Spacer(Modifier.width(8.dp))
            Text(
                stringResource(R.string.agp_targets_note),
                style = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
            )
        }
        Spacer(Modifier.height(10.dp))
        // The fixed thresholds 70 and 180 pass through formatGlucose with the caller's unit, so
        // switching units changes only how the range reads, not which range is shown.
        TargetRow(stringResource(R.string.agp_target_tir, formatGlucose(70, unit), formatGlucose(180, unit)), stringResource(R.string.agp_target_tir_value), GlucoseInRangeText)
        TargetRow(stringResource(R.string.agp_target_below, formatGlucose(70, unit)), stringResource(R.string.agp_target_below_value), GlucoseLowText)
        // The below-range and hypoglycaemia rows share GlucoseLowText; they differ only in the
        // threshold, 70 versus 54.
        TargetRow(stringResource(R.string.agp_target_hypo, formatGlucose(54, unit)), stringResource(R.string.agp_target_hypo_value), GlucoseLowText)
        TargetRow(stringResource(R.string.agp_target_cv), stringResource(R.string.agp_target_cv_value), AccentCyanText)
        // GMI uses the neutral onSurface colour instead of a status colour.
        TargetRow(stringResource(R.string.agp_target_gmi), stringResource(R.string.agp_target_gmi_value), MaterialTheme.colorScheme.onSurface)
    }
}

@Composable
private fun TargetRow(label: String, value: String, color: Color) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the label fill the width left after the value and wrap, while the value
        // stays on one line at the right edge.
        Text(label, style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant), modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        Text(value, style = MaterialTheme.typography.bodySmall.copy(color = color, fontWeight = FontWeight.Bold), maxLines = 1)
    }
}
