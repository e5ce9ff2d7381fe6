/*
 * Draws the pump tab as a vertical stack of section cards, all built from one PumpUiState
 * snapshot, with every click handed to a lambda in DashboardActions. The status card shows
 * connection, model, identifiers, pairing, role, counts and optional phone compatibility. The
 * pairing card adds the local name, a bonded-device warning and a pairing guide shown only while
 * connecting, then the pair, reconnect, disconnect and unpair buttons. The screen keeps no state
 * of its own: every branch is worked out again from state on each recomposition, and all side
 * effects happen inside the callbacks. connectionLabelRes turns each connection state into the
 * string resource for the status row.
 */
package pl.elbenex.mglycemia.ui.pump

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.BluetoothSearching
import androidx.compose.material.icons.filled.BatterySaver
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.elbenex.mglycemia.DeviceCompatibility
import pl.elbenex.mglycemia.PumpController
import pl.elbenex.mglycemia.PumpUiState
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.core.domain.model.ConnectionState
import pl.elbenex.mglycemia.ui.DashboardActions
import pl.elbenex.mglycemia.ui.components.ActionButton
import pl.elbenex.mglycemia.ui.components.InfoBanner
import pl.elbenex.mglycemia.ui.components.SectionCard
import pl.elbenex.mglycemia.ui.components.SensorCard
import pl.elbenex.mglycemia.ui.components.TwoPane
import pl.elbenex.mglycemia.ui.components.ValueRow
import pl.elbenex.mglycemia.ui.theme.AccentCyan
import pl.elbenex.mglycemia.ui.theme.GlucoseHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseHighText
import pl.elbenex.mglycemia.ui.theme.GlucoseInRangeText
import pl.elbenex.mglycemia.ui.theme.GlucoseLow
import pl.elbenex.mglycemia.ui.theme.GlucoseLowText
import pl.elbenex.mglycemia.ui.theme.StatusConnected
import pl.elbenex.mglycemia.ui.theme.StatusConnecting
import pl.elbenex.mglycemia.ui.theme.StatusDisconnected

/**
 * Reads only from state and hands taps to actions. The modifier applies to the outer column alone,
 * while inner rows and cards use their own modifiers.
 */
@Composable
fun PumpScreen(
    state: PumpUiState,
    actions: DashboardActions,
    modifier: Modifier = Modifier,
) {
    // A Column does not scroll by itself, so any scrolling for this long stack of cards must come
    // from the modifier the caller passes in.
    Column(modifier = modifier.fillMaxWidth()) {

        SectionCard(
            title = stringResource(R.string.pump_status_card_title),
        ) {
            ValueRow(
                label = stringResource(R.string.pump_conn_state),
                value = stringResource(connectionLabelRes(state.connection)),
                valueColor = when (state.connection) {
                    // Only CONNECTED and DISCONNECTED have their own colours. SCANNING,
                    // CONNECTING, AUTHENTICATING, RECONNECTING and AUTH_FAILED all fall into else
                    // and use the connecting colour, even though their text labels differ.
                    ConnectionState.CONNECTED -> StatusConnected
                    ConnectionState.DISCONNECTED -> StatusDisconnected
                    else -> StatusConnecting
                },
            )

            // A null pumpModel shows the whole model family rather than a blank. For example,
            // pumpModel "780G" is shown as "MiniMed 780G".
            ValueRow(
                label = stringResource(R.string.pump_model_label),
                value = state.pumpModel?.let { "MiniMed $it" } ?: "MiniMed 780G / 770G / 680G",
            )

            // A null deviceInfo shows "--", the same placeholder as the BLE address row below.
            ValueRow(
                label = stringResource(R.string.pump_identifier_label),
                value = state.deviceInfo ?: "--",
            )

            ValueRow(
                label = stringResource(R.string.pump_ble_address),
                value = state.pairedAddress ?: "--",
            )

            // isPaired drives both the text and its colour, so the two always agree: in-range
            // colour when paired, low colour when not.
            ValueRow(
                label = stringResource(R.string.pump_pair_status),
                value = stringResource(
                    if (state.isPaired) R.string.pump_paired_state else R.string.pump_unpaired_state
                ),
                valueColor = if (state.isPaired) GlucoseInRangeText else GlucoseLowText,
            )

            // Any role other than FAMILY_COMPANION, including roles added later, is labelled as
            // the primary value.
            ValueRow(
                label = stringResource(R.string.pump_role),
                value = stringResource(
                    if (state.appRole == PumpController.AppRole.FAMILY_COMPANION)
                        R.string.pump_role_companion_value
                    else
                        R.string.pump_role_primary_value
                ),
            )

            // virtualPump changes only the label resource. The number is always readingsCount
            // either way, and the events row below works the same way.
            ValueRow(
                label = stringResource(
                    if (state.virtualPump) R.string.pump_readings_count_demo
                    else R.string.pump_readings_count
                ),
                value = state.readingsCount.toString(),
            )

            ValueRow(
                label = stringResource(
                    if (state.virtualPump) R.string.pump_events_count_demo
                    else R.string.pump_events_count
                ),
                value = state.eventsCount.toString(),
            )

            // When deviceCompat is null, the whole compatibility block is skipped, including its
            // leading spacer and the peripheral banner.
            state.deviceCompat?.let { compat ->
                Spacer(Modifier.height(8.dp))
                // androidVersion is passed as a format argument to whichever verdict string is
                // chosen, so all three resources must accept that one argument.
                val verdictText = stringResource(
                    when (compat.verdict) {
                        DeviceCompatibility.Verdict.SUPPORTED -> R.string.compat_supported
                        DeviceCompatibility.Verdict.LIMITED -> R.string.compat_limited
                        DeviceCompatibility.Verdict.UNSUPPORTED -> R.string.compat_unsupported
                    },
                    compat.androidVersion,
                )
                // Both whens over verdict are expressions with no else, so adding a Verdict value
                // makes the code fail to compile until it gets both a string and a colour.
                val verdictColor = when (compat.verdict) {
                    DeviceCompatibility.Verdict.SUPPORTED -> GlucoseInRangeText
                    DeviceCompatibility.Verdict.LIMITED -> GlucoseHighText
                    DeviceCompatibility.Verdict.UNSUPPORTED -> GlucoseLowText
                }
                ValueRow(
                    label = stringResource(R.string.pump_phone_compat),
                    value = verdictText,
                    valueColor = verdictColor,
                )
                // The peripheral banner depends only on peripheralSupported and not on the
                // verdict, so it can appear even next to a supported verdict.
                if (!compat.peripheralSupported) {
                    Spacer(Modifier.height(8.dp))
                    InfoBanner(
                        text = stringResource(R.string.pump_compat_no_peripheral),
                        color = GlucoseLow,
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        SectionCard(
            title = stringResource(R.string.pump_tab_title),
        ) {
            // An empty localName hides both this row and its spacer, so no gap is left behind.
            if (state.localName.isNotEmpty()) {
                ValueRow(
                    label = stringResource(R.string.pump_local_name_label),
                    value = state.localName,
                    valueColor = AccentCyan,
                )
                Spacer(Modifier.height(8.dp))
            }

            // The warning needs both a bonded device name and isPaired false. A bonded name while
            // the app counts itself as paired shows nothing.
            state.bondedPumpName?.let { name ->
                if (!state.isPaired) {
                    InfoBanner(
                        text = stringResource(R.string.pump_bonded_warning, name),
                        color = GlucoseHigh,
                    )
                    Spacer(Modifier.height(10.dp))
                }
            }

            // The guide needs CONNECTING and a non-empty localName, because its steps text puts
            // localName into the string. SCANNING or AUTHENTICATING never show it, and neither
            // does CONNECTING with no name.
            if (state.connection == ConnectionState.CONNECTING && state.localName.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(AccentCyan.copy(alpha = 0.10f))
                        .border(1.dp, AccentCyan.copy(alpha = 0.30f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                ) {
                    Text(
                        text = stringResource(R.string.pump_pairing_guide_title),
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = AccentCyan,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = stringResource(R.string.pump_pairing_guide_steps, state.localName),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = MaterialTheme.colorScheme.onSurface,
                        ),
                    )
                }
                Spacer(Modifier.height(12.dp))
            }

            // The pair button is always shown and always enabled, whatever the connection state.
            // Each tap calls onStartPairing again.
            ActionButton(
                text = stringResource(R.string.btn_pair),
                onClick = actions.onStartPairing,
                icon = Icons.AutoMirrored.Filled.BluetoothSearching,
            )
            Spacer(Modifier.height(10.dp))

            // TwoPane hands each slot the modifier that sizes it within the shared row, so each
            // button must apply buttonModifier or the layout of the pair breaks.
            TwoPane(
                left = { buttonModifier ->
                    ActionButton(
                        text = stringResource(R.string.btn_reconnect),
                        onClick = actions.onReconnect,
                        modifier = buttonModifier,
                        icon = Icons.Default.Refresh,
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    )
                },
                right = { buttonModifier ->
                    ActionButton(
                        text = stringResource(R.string.btn_disconnect),
                        onClick = actions.onDisconnect,
                        modifier = buttonModifier,
                        icon = Icons.Default.LinkOff,
                        containerColor = MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    )
                },
            )
            Spacer(Modifier.height(10.dp))
            // The unpair text uses GlucoseLowText, the same colour as the unpaired status above,
            // which sets it apart from the neutral buttons around it.
            ActionButton(
                text = stringResource(R.string.btn_unpair),
                onClick = actions.onUnpair,
                icon = Icons.Default.Delete,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = GlucoseLowText,
            )

            Spacer(Modifier.height(12.dp))
            // This note is static text and does not change with the connection or pairing state.
            Text(
                text = stringResource(R.string.pump_pairing_duration),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        }

        Spacer(Modifier.height(16.dp))

        // SensorCard gets the whole state plus only the sensor-model callback, so it can read any
        // field but can change only the sensor model.
        SensorCard(state, actions.onSetSensorModel)

        Spacer(Modifier.height(16.dp))

        // This card only opens the platform settings screens through the two callbacks. The note
        // below it is fixed text.
        SectionCard(
            title = stringResource(R.string.pump_system_title),
            subtitle = stringResource(R.string.pump_system_subtitle),
        ) {
            ActionButton(
                text = stringResource(R.string.settings_system_dialogs),
                onClick = actions.onOpenSystemShortcuts,
                icon = Icons.Default.Settings,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(10.dp))
            ActionButton(
                text = stringResource(R.string.doze_disable_button),
                onClick = actions.onOpenBatterySettings,
                icon = Icons.Default.BatterySaver,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = stringResource(R.string.pump_android14_note),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        }

        Spacer(Modifier.height(16.dp))

        // The protocol card is a single static text with no state and no actions.
        SectionCard(
            title = stringResource(R.string.pump_protocol_title),
        ) {
            Text(
                text = stringResource(R.string.pump_protocol_desc),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
            pumpReadonlyRows()
        }

        Spacer(Modifier.height(16.dp))

        SectionCard(
            title = stringResource(R.string.diag_section_title),
        ) {
            // Copying logs reuses the Settings icon from the system shortcuts button, and the send
            // button below has no icon.
            ActionButton(
                text = stringResource(R.string.pump_diag_copy),
                onClick = actions.onCopyLogs,
                icon = Icons.Default.Settings,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(10.dp))
            ActionButton(
                text = stringResource(R.string.pump_diag_send),
                onClick = actions.onSendDiagnostics,
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(10.dp))
            // fontSize 11.sp overrides the bodySmall size, so this hint does not follow theme
            // changes to that style's size.
            Text(
                text = stringResource(R.string.pump_diag_hint),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                ),
            )
        }

        // The trailing spacer leaves a gap after the last card at the end of the column.
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * This when has no else, so it must cover every ConnectionState value. Adding a new state will not
 * compile until it is mapped here, while the colour when above would quietly send it to else.
 */
internal fun connectionLabelRes(state: ConnectionState): Int = when (state) {
    ConnectionState.DISCONNECTED -> R.string.conn_disconnected
    ConnectionState.SCANNING -> R.string.conn_scanning
    ConnectionState.CONNECTING -> R.string.conn_connecting
    ConnectionState.CONNECTED -> R.string.conn_connected
    ConnectionState.AUTHENTICATING -> R.string.conn_authenticating
    ConnectionState.RECONNECTING -> R.string.conn_reconnecting
    ConnectionState.AUTH_FAILED -> R.string.conn_auth_failed
}
