/*
 * Runs a four-page onboarding dialog whose only navigation state is a zero-based step counter,
 * advanced by the single action button. Each page's title, body and button label come from three
 * helpers keyed by step (and on the first page by pairing status), and the click handler decides
 * per step whether to call the host and whether to advance. Pairing, permission requests and
 * saving thresholds are left to the callbacks; the wizard only reads isPaired and thresholds from
 * state. The last page's button leaves through onFinish; the skip link and dismissal leave through
 * onSkip, which defaults to onFinish.
 */
package pl.elbenex.mglycemia.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import pl.elbenex.mglycemia.PumpUiState
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.Thresholds
import pl.elbenex.mglycemia.ui.components.ActionButton

/**
 * Both bounds are inclusive in the range check below, so 40 and 400 are accepted and 39 or 401 are
 * rejected.
 */
private const val LIMIT_MAX = 400
private const val LIMIT_MIN = 40
/**
 * Used both as the denominator of the step indicator and to hide skip on the last page (index
 * STEP_COUNT - 1 = 3).
 */
private const val STEP_COUNT = 4

/**
 * First-run onboarding wizard shown as a dialog, with a "skip" link on every step
 * except the last.
 *
 * Steps:
 * 1. Pairing — a "Scan" CTA (reusing [onStartPairing]), or Next once already paired;
 * 2. Permissions — a single batch request (reusing [onRequestPermissions]);
 * 3. Alert limits — numeric low/high with an inline validation, saved via [onSaveThresholds];
 * 4. Done — finishes through [onFinish].
 */
@Composable
fun FirstRunWizard(
    state: PumpUiState,
    onStartPairing: () -> Unit,
    onRequestPermissions: () -> Unit,
    onSaveThresholds: (Thresholds) -> Unit,
    onFinish: () -> Unit,
    onSkip: () -> Unit = onFinish,
) {
    // Zero-based page index (0 to 3), saved across configuration changes so rotation keeps the
    // current page.
    var step by rememberSaveable { mutableIntStateOf(0) }

    // Limits editor state (step 2) — seeded from the current thresholds.
    var lowText by rememberSaveable { mutableStateOf(state.thresholds.low.toString()) }
    // Both fields are seeded only on first composition, so later changes to state.thresholds do
    // not overwrite text the user is editing.
    var highText by rememberSaveable { mutableStateOf(state.thresholds.high.toString()) }
    // Set only by a button press on the limits page; typing does not clear it, so the error stays
    // until a later press passes validation.
    var invalid by rememberSaveable { mutableStateOf(false) }

    // Dismissing the dialog (outside tap or back) finishes the wizard like "skip".
    Dialog(onDismissRequest = onSkip) {
        Surface(
            modifier = Modifier.widthIn(max = 440.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column(modifier = Modifier.padding(24.dp)) {
                // Step indicator + consistent skip (hidden on the last step).
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(R.string.wizard_step, step + 1, STEP_COUNT),
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                        ),
                        modifier = Modifier.weight(1f),
                    )
                    // With STEP_COUNT 4, skip shows on steps 0, 1 and 2 and is hidden on step 3,
                    // where the action button already finishes.
                    if (step < STEP_COUNT - 1) {
                        TextButton(onClick = onSkip) {
                            Text(stringResource(R.string.wizard_skip))
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(wizardTitleRes(step)),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = stringResource(wizardBodyRes(step, state.isPaired)),
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                    )
                    if (step == 2) {
                        Spacer(Modifier.height(12.dp))
                        // The input filter keeps only digits and at most three of them, so the
                        // text can never hold a sign and parses to at most 999; for example,
                        // pasting "12a34" leaves "123".
                        OutlinedTextField(
                            value = lowText,
                            onValueChange = { lowText = it.filter { c -> c.isDigit() }.take(3) },
                            label = { Text(stringResource(R.string.thresholds_low)) },
                            singleLine = true,
                            isError = invalid,
                            keyboardOptions =
                                KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = highText,
                            onValueChange = { highText = it.filter { c -> c.isDigit() }.take(3) },
                            label = { Text(stringResource(R.string.thresholds_high)) },
                            singleLine = true,
                            isError = invalid,
                            keyboardOptions =
                                KeyboardOptions(keyboardType = KeyboardType.Number),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The message is shared by both fields, and both fields are marked as
                        // errors together because the check can fail on their relation as well as
                        // on either value.
                        if (invalid) {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = stringResource(R.string.wizard_alerts_invalid),
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = MaterialTheme.colorScheme.error,
                                ),
                            )
                        }
                    }
                }
                Spacer(Modifier.height(18.dp))
                Row(
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ActionButton(
                        text = stringResource(wizardCtaRes(step, state.isPaired)),
                        onClick = {
                            when (step) {
                                // When not paired, pressing only starts pairing and stays on step
                                // 0; the page moves on only after state.isPaired turns true and
                                // the button, now labelled Next, is pressed again.
                                0 -> if (state.isPaired) step += 1 else onStartPairing()
                                // Advances right after issuing the request, without waiting for or
                                // checking the grant result.
                                1 -> {
                                    onRequestPermissions()
                                    step += 1
                                }
                                2 -> {
                                    // An empty field gives null here, which fails validation
                                    // rather than throwing.
                                    val low = lowText.trim().toIntOrNull()
                                    val high = highText.trim().toIntOrNull()
                                    // Example: low 70, high 180 passes; low 180, high 70 fails on
                                    // low < high; low 70, high 500 fails the upper bound; equal
                                    // values also fail.
                                    val valid = low != null && high != null &&
                                        low in LIMIT_MIN..LIMIT_MAX &&
                                        high in LIMIT_MIN..LIMIT_MAX &&
                                        low < high
                                    if (valid) {
                                        invalid = false
                                        // copy changes only low and high and keeps every other
                                        // field of the current thresholds; the non-null assertions
                                        // hold because valid is true only when both values parsed.
                                        onSaveThresholds(
                                            state.thresholds.copy(low = low!!, high = high!!),
                                        )
                                        step += 1
                                    } else {
                                        // Stays on step 2 so the user can correct the values.
                                        invalid = true
                                    }
                                }
                                else -> onFinish()
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Any step above 2 maps to the done page, matching the else branch of the click handler.
 */
private fun wizardTitleRes(step: Int): Int = when (step) {
    0 -> R.string.wizard_pair_title
    1 -> R.string.wizard_perm_title
    2 -> R.string.wizard_alerts_title
    else -> R.string.wizard_done_title
}

/**
 * Only step 0 depends on pairing, so the first page's text switches as soon as isPaired changes,
 * even with no button press.
 */
private fun wizardBodyRes(step: Int, paired: Boolean): Int = when (step) {
    0 -> if (paired) R.string.wizard_pair_paired else R.string.wizard_pair_body
    1 -> R.string.wizard_perm_body
    2 -> R.string.wizard_alerts_body
    else -> R.string.wizard_done_body
}

/**
 * Kept in line with the click handler: on step 0 a paired state shows Next and advances, an
 * unpaired one shows the pairing label and starts pairing.
 */
private fun wizardCtaRes(step: Int, paired: Boolean): Int = when (step) {
    0 -> if (paired) R.string.wizard_next else R.string.wizard_pair_cta
    1 -> R.string.wizard_perm_cta
    2 -> R.string.wizard_alerts_cta
    else -> R.string.wizard_done_cta
}
