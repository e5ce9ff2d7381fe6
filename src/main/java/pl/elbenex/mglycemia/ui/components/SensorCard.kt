/*
 * Renders a Compose card that summarizes the current glucose sensor session from a PumpUiState
 * snapshot and lets the user pick a sensor model manually. It first derives a session phase by
 * combining the session age with two warmup signals. It then lays out rows for age, remaining
 * life, pump message, connection, pairing and NFC support. A warmup countdown and a life-exceeded
 * banner appear only when their conditions hold. Model chips do not change state themselves; each
 * click is passed to the onSetSensorModel callback, and the selection shown follows the next
 * state.
 */
package pl.elbenex.mglycemia.ui.components

import android.nfc.NfcAdapter
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.elbenex.mglycemia.PumpUiState
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.core.ble.read.SensorMessageState
import pl.elbenex.mglycemia.core.domain.model.SensorModel
import pl.elbenex.mglycemia.core.domain.model.SensorPhase
import pl.elbenex.mglycemia.core.domain.model.SensorSession
import pl.elbenex.mglycemia.core.domain.model.SensorSessionPhase
import pl.elbenex.mglycemia.ui.theme.GlucoseHighText
import pl.elbenex.mglycemia.ui.theme.GlucoseInRangeText
import pl.elbenex.mglycemia.ui.theme.GlucoseLowText

/**
 * Card showing the current sensor session and its lifecycle state.
 *
 * The phase is inferred with [SensorSession] from the session age and the
 * warmup signals of the sensor message and pairing state.
 */
@Composable
fun SensorCard(
    state: PumpUiState,
    onSetSensorModel: (SensorModel) -> Unit,
    modifier: Modifier = Modifier
) {
    val message = state.sensorMessage
    // Either the active warmup message or the waiting-for-warmup message counts as a warmup signal
    // from the pump.
    val warmupByMessage = message == SensorMessageState.WARM_UP ||
            message == SensorMessageState.WAITING_WARM_UP
    // Pairing counts as warmup only while an update is in progress and the sensor phase is
    // INITIALIZING; either condition alone does not.
    val warmupByPairing = state.sensorUpdating && state.sensorPhase == SensorPhase.INITIALIZING
    // The two warmup signals are OR-ed, so either one is enough to pass true alongside the session
    // age.
    val phase = SensorSession.phase(
        state.sensorSessionMinutes,
        warmupByMessage || warmupByPairing
    )

    SectionCard(modifier = modifier, title = stringResource(R.string.sensor_card_title)) {
        // Phase header dot + label.
        Row(verticalAlignment = Alignment.CenterVertically) {
            PhaseBadge(phase)
            Spacer(Modifier.width(10.dp))
            Text(
                text = stringResource(phaseLabelRes(phase)),
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
            )
        }

        Spacer(Modifier.height(10.dp))

        ValueRow(
            label = stringResource(R.string.sensor_session_age),
            value = sessionAgeLabel(state.sensorSessionMinutes)
        )

        // Remaining time in the session.
        val remaining: Int? = state.sensorSessionMinutes?.let { age ->
            val lifeLimit = (state.sensorMaxAgeHours.toInt()) * 60
            // The maximum age in hours is truncated to whole hours and converted to minutes. For
            // example, 168 h gives 10080 min, and an age of 10000 gives 80 minutes remaining. The
            // result goes negative once the age passes the limit.
            lifeLimit - age
        }
        // The whole remaining-time row is left out when the session age is null.
        if (remaining != null) {
            val remainingText = if (remaining > 0) {
                // 1440 is minutes per day. For 3000 minutes this gives 2 days and 120 minutes left
                // over, so 2 hours, shown as "2 d 2 h". Minutes are dropped whenever days are
                // shown. For 80 minutes the result is "1 h 20 min".
                val days = remaining / 1440
                val hours = (remaining % 1440) / 60
                val minutes = remaining % 60
                if (days > 0) "$days d $hours h"
                else if (hours > 0) "$hours h $minutes min"
                else "$minutes min"
            } else {
                // Zero or negative remaining time shows the expired text instead of a duration.
                stringResource(R.string.telem_sensor_expired)
            }

            ValueRow(
                label = stringResource(R.string.sensor_remaining_session),
                value = remainingText,
                valueColor = when {
                    // Expired sessions use the low colour, and the last 720 minutes (12 hours) use
                    // the high colour as a warning.
                    remaining <= 0 -> GlucoseLowText
                    remaining <= 720 -> GlucoseHighText
                    else -> MaterialTheme.colorScheme.onSurface
                }
            )
        }

        // Every SensorMessageState maps to a label, so this row is always shown.
        ValueRow(label = stringResource(R.string.sensor_pump_state), value = stringResource(sensorMessageRes(message)))

        ValueRow(
            label = stringResource(R.string.sensor_connected_label),
            value = stringResource(answerRes(state.sensorConnected)),
            valueColor = if (state.sensorPaired == true && state.sensorConnected == false) {
                // The warning colour is used only when the sensor is known to be paired but known
                // to be disconnected; a null value for either one keeps the normal colour.
                GlucoseHighText
            } else {
                MaterialTheme.colorScheme.onSurface
            }
        )
        ValueRow(
            label = stringResource(R.string.sensor_paired_label),
            value = stringResource(answerRes(state.sensorPaired))
        )
        // The NFC result is shared below by the NFC row and by the choice of start hint.
        val nfcSupported = rememberNfcSupport()
        ValueRow(
            label = stringResource(R.string.sensor_nfc_label),
            value = stringResource(if (nfcSupported) R.string.sensor_answer_yes else R.string.sensor_answer_no),
            valueColor = if (nfcSupported) GlucoseInRangeText else GlucoseHighText
        )

        // Warmup countdown.
        if (phase == SensorSessionPhase.WARM_UP) {
            // The value reported by the pump wins; the estimate from session age is used only when
            // that value is null. The countdown is hidden when both are null or the result is not
            // positive.
            val eta = state.sensorRemainingMinutes
                ?: SensorSession.remainingWarmupMinutes(state.sensorSessionMinutes)
            if (eta != null && eta > 0) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.sensor_warmup_remaining, durationLabel(eta)),
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = GlucoseHighText,
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
        }

        // The banner text includes the maximum age truncated to whole hours, matching the
        // truncation used for the remaining time.
        if (SensorSession.lifeLimitExceeded(state.sensorSessionMinutes, state.sensorMaxAgeHours)) {
            Spacer(Modifier.height(8.dp))
            InfoBanner(
                text = stringResource(R.string.sensor_life_exceeded, state.sensorMaxAgeHours.toInt()),
                color = GlucoseLowText
            )
        }

        Spacer(Modifier.height(14.dp))
        Text(
            text = stringResource(R.string.sensor_model_manual),
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold)
        )
        Spacer(Modifier.height(8.dp))
        ChipRow {
            // Every model gets a chip, UNSET included. Exactly one chip is selected, the one equal
            // to state.sensorModel.
            SensorModel.entries.forEach { model ->
                PillChip(
                    text = stringResource(sensorModelRes(model)),
                    selected = state.sensorModel == model,
                    onClick = { onSetSensorModel(model) }
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.sensor_model_note),
            style = MaterialTheme.typography.labelSmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
        )

        Spacer(Modifier.height(12.dp))
        Text(
            text = stringResource(R.string.sensor_start_title),
            style = MaterialTheme.typography.labelSmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp
            )
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.sensor_start_body),
            style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
        )
        Spacer(Modifier.height(6.dp))
        // Devices without an NFC adapter get a different start hint in place of the NFC one.
        Text(
            text = stringResource(if (nfcSupported) R.string.sensor_instinct_hint else R.string.sensor_instinct_no_nfc),
            style = MaterialTheme.typography.bodySmall.copy(
                color = GlucoseHighText
            )
        )
    }
}

/**
 * The check is remembered per context, so it reruns only when the context changes. Any exception
 * from the adapter lookup is turned into false, and a null adapter also means false.
 */
@Composable
private fun rememberNfcSupport(): Boolean {
    val context = LocalContext.current
    return remember(context) { runCatching { NfcAdapter.getDefaultAdapter(context) != null }.getOrDefault(false) }
}

@Composable
private fun PhaseBadge(phase: SensorSessionPhase) {
    // The when is exhaustive over the enum, so adding a phase will not compile until it gets a
    // colour here and a label in phaseLabelRes.
    val color = when (phase) {
        SensorSessionPhase.WARM_UP -> GlucoseHighText
        SensorSessionPhase.ACTIVE -> GlucoseInRangeText
        SensorSessionPhase.UNKNOWN -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Box(
        Modifier
            .size(10.dp)
            .clip(CircleShape)
            .background(color)
    )
}

private fun phaseLabelRes(phase: SensorSessionPhase): Int = when (phase) {
    SensorSessionPhase.WARM_UP -> R.string.sensor_phase_warmup
    SensorSessionPhase.ACTIVE -> R.string.sensor_phase_active
    SensorSessionPhase.UNKNOWN -> R.string.sensor_phase_unknown
}

/**
 * A null value means the state is not yet known and shows a third answer instead of yes or no.
 */
private fun answerRes(value: Boolean?): Int = when (value) {
    true -> R.string.sensor_answer_yes
    false -> R.string.sensor_answer_no
    null -> R.string.sensor_answer_unknown
}

@StringRes
fun sensorMessageRes(message: SensorMessageState): Int = when (message) {
    SensorMessageState.NO_MESSAGE -> R.string.sensor_msg_no_message
    SensorMessageState.WAIT_TO_CALIBRATE -> R.string.sensor_msg_wait_calibrate
    SensorMessageState.DO_NOT_CALIBRATE -> R.string.sensor_msg_do_not_calibrate
    SensorMessageState.CALIBRATION_REQUIRED -> R.string.sensor_msg_calibration_required
    SensorMessageState.CALIBRATING -> R.string.sensor_msg_calibrating
    SensorMessageState.SEARCHING_FOR_SENSOR_SIGNAL -> R.string.sensor_msg_searching
    SensorMessageState.NO_SENSOR_SIGNAL -> R.string.sensor_msg_no_signal
    SensorMessageState.CHANGE_SENSOR -> R.string.sensor_msg_change_sensor
    SensorMessageState.WARM_UP -> R.string.sensor_msg_warmup
    SensorMessageState.SG_BELOW_LOWER_LIMIT -> R.string.sensor_msg_sg_low
    SensorMessageState.SG_ABOVE_UPPER_LIMIT -> R.string.sensor_msg_sg_high
    SensorMessageState.GST_BATTERY_DEPLETED -> R.string.sensor_msg_battery_depleted
    SensorMessageState.SENSOR_CONNECTED -> R.string.sensor_msg_connected
    SensorMessageState.WAITING_WARM_UP -> R.string.sensor_msg_waiting_warmup
    SensorMessageState.NO_PAIRED_SENSOR -> R.string.sensor_msg_no_paired_sensor
    SensorMessageState.UNKNOWN -> R.string.sensor_msg_unknown
}

@StringRes
private fun sensorModelRes(model: SensorModel): Int = when (model) {
    SensorModel.UNSET -> R.string.sensor_model_unset
    SensorModel.GUARDIAN4 -> R.string.sensor_model_guardian4
    SensorModel.SIMPLERA_SYNC -> R.string.sensor_model_simplera
    SensorModel.INSTINCT -> R.string.sensor_model_instinct
}

@Composable
private fun sessionAgeLabel(sessionMinutes: Int?): String {
    // A missing or negative age shows "--" rather than a duration.
    if (sessionMinutes == null || sessionMinutes < 0) return "--"
    // For 1500 minutes this gives days 1 and hours (1500 % 1440) / 60 = 1, so the days-hours label
    // is used. For 90 minutes, days is 0, so the hours-minutes label gets 1 and 30.
    val days = sessionMinutes / (60 * 24)
    val hours = (sessionMinutes % (60 * 24)) / 60
    return if (days > 0) stringResource(R.string.telem_sensor_days_hours, days, hours) else stringResource(R.string.telem_sensor_hours_min, hours, sessionMinutes % 60)
}

/**
 * Values of 60 or more are split into hours and minutes, so 125 gives 2 and 5. Smaller values use
 * the minutes-only label. The only caller shown passes positive values.
 */
@Composable
fun durationLabel(minutes: Int): String =
    if (minutes >= 60) stringResource(R.string.sensor_remaining_hm, minutes / 60, minutes % 60)
    else stringResource(R.string.sensor_remaining_m, minutes)
