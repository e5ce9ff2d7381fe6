/*
 * Shows a modal notice whose body text scrolls and offers accept and decline buttons, each of
 * which forwards directly to the caller's callback. The dialog never hides itself, so the caller
 * decides when to stop showing it after either callback fires.
 */
package pl.elbenex.mglycemia.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import pl.elbenex.mglycemia.R

@Composable
fun RiskNoticeDialog(
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    // The handler is read here during composition because composition locals cannot be read inside
    // the click lambda that later uses it.
    val uriHandler = LocalUriHandler.current

    // With an empty dismiss handler, back presses and taps outside leave the dialog showing, so
    // only the two buttons produce a decision.
    AlertDialog(
        onDismissRequest = { /* Zamknięcie wymaga akceptacji lub odrzucenia */ },
        confirmButton = {
            TextButton(onClick = onAccept) {
                Text(stringResource(R.string.risk_accept))
            }
        },
        dismissButton = {
            TextButton(onClick = onDecline) {
                Text(stringResource(R.string.risk_decline))
            }
        },
        title = {
            Text(stringResource(R.string.safety_disclaimer_title))
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(320.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // The fixed 320 dp height with vertical scrolling makes long body text scroll
                // inside the dialog rather than stretch it.
                Text(
                    text = stringResource(R.string.risk_body),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(10.dp))
                // Zero content padding lines this button up with the left edge of the body text
                // above it.
                TextButton(
                    onClick = {
                        try {
                            // openUri can throw when no installed app can handle the link, so the
                            // click is wrapped to keep that case from crashing the dialog.
                            uriHandler.openUri("https://legal.example/terms")
                        } catch (_: Throwable) {
                            // Błąd otwarcia linku jest ignorowany
                        }
                    },
                    contentPadding = PaddingValues(0.dp)
                ) {
                    Text(stringResource(R.string.auth_consent_link))
                }
            }
        }
    )
}
