package pl.elbenex.mglycemia.ui.pump

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.ui.components.ValueRow
import pl.elbenex.mglycemia.ui.theme.GlucoseInRangeText

/** The read-only protocol card's rows. */
internal val pumpReadonlyRows: @Composable ColumnScope.() -> Unit = {
    ValueRow(stringResource(R.string.pump_protocol_vendor), stringResource(R.string.pump_protocol_vendor_value))
    ValueRow(stringResource(R.string.pump_protocol_sig), stringResource(R.string.pump_protocol_sig_value))
    ValueRow(stringResource(R.string.pump_protocol_sake), stringResource(R.string.pump_protocol_sake_value))
    ValueRow(stringResource(R.string.pump_protocol_pnp), stringResource(R.string.pump_protocol_pnp_value))
    ValueRow(stringResource(R.string.pump_protocol_write), stringResource(R.string.pump_protocol_write_value),
        valueColor = GlucoseInRangeText)
    Spacer(Modifier.height(8.dp))
    Text(stringResource(R.string.pump_readonly_note),
        style = MaterialTheme.typography.bodySmall.copy(color = GlucoseInRangeText, fontWeight = FontWeight.SemiBold))
}
