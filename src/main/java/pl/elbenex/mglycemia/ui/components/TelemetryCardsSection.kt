/*
 * Shows the pump's telemetry on the dashboard as four small tiles in two rows: active insulin,
 * basal rate, reservoir and pump battery. Each tile has a label, a value and a short line under
 * it. Missing values show "--", the same placeholder as the SensorText helpers.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.elbenex.mglycemia.PumpUiState
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.formatBattery
import pl.elbenex.mglycemia.formatReservoir
import pl.elbenex.mglycemia.reservoirLowWarning
import pl.elbenex.mglycemia.ui.theme.GlucoseHigh

/**
 * Pump telemetry tiles: active insulin, basal, reservoir and battery.
 */
@Composable
fun TelemetryCardsSection(state: PumpUiState, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val insulinUnit = stringResource(R.string.unit_insulin_amount)
    // A rate of zero or no rate at all means no basal is running; otherwise the automated flag
    // picks the auto or manual line.
    val basalSub = when {
        state.basalRate == null || state.basalRate == 0f -> stringResource(R.string.sub_basal_idle)
        state.basalAutomated == true -> stringResource(R.string.sub_basal_auto)
        else -> stringResource(R.string.sub_basal_manual)
    }
    val reservoirLow = reservoirLowWarning(context, state.reservoirUnits)
    Column(modifier) {
        TwoPane(
            left = { m ->
                TelemetryCard(
                    label = stringResource(R.string.label_iob),
                    value = state.iob?.let { "${formatDecimal(it.toDouble(), 2)} $insulinUnit" } ?: "--",
                    sub = stringResource(R.string.sub_iob),
                    modifier = m,
                )
            },
            right = { m ->
                TelemetryCard(
                    label = stringResource(R.string.label_basal),
                    value = state.basalRate?.let {
                        "${formatDecimal(it.toDouble(), 3)} ${stringResource(R.string.unit_insulin_rate)}"
                    } ?: "--",
                    sub = basalSub,
                    modifier = m,
                )
            },
        )
        Spacer(Modifier.height(10.dp))
        TwoPane(
            left = { m ->
                // The low suffix comes from SensorText's fixed 30 U limit and also turns the value
                // to the warning colour.
                TelemetryCard(
                    label = stringResource(R.string.label_reservoir),
                    value = formatReservoir(context, state.reservoirUnits) + reservoirLow,
                    sub = stringResource(R.string.sub_reservoir_max),
                    modifier = m,
                    valueColor = if (reservoirLow.isNotEmpty()) GlucoseHigh else Color.Unspecified,
                )
            },
            right = { m ->
                TelemetryCard(
                    label = stringResource(R.string.label_battery),
                    value = formatBattery(context, state.batteryPercent, state.batteryCharging),
                    sub = stringResource(
                        if (state.batteryCharging == true) R.string.sub_battery_charging
                        else R.string.sub_battery_normal,
                    ),
                    modifier = m,
                )
            },
        )
    }
}

/**
 * One telemetry tile; the modifier from TwoPane gives it its share of the row.
 */
@Composable
private fun TelemetryCard(
    label: String,
    value: String,
    sub: String,
    modifier: Modifier,
    valueColor: Color = Color.Unspecified,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                value,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = valueColor,
            )
            Text(
                sub,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
