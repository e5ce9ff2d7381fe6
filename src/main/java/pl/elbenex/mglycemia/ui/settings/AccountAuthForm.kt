/*
 * Builds the account screens: sign-in and registration, a forgot-password request, password reset
 * with an emailed code, code verification after registration, and an account-deletion dialog.
 * AccountAuthForm picks exactly one screen per composition, checking resetEmail first, then
 * verificationEmail, then its own local forgot-password flag. Each screen keeps its typed values
 * in local remembered state and passes trimmed or filtered values up through callbacks; the caller
 * owns the loading flag and which email, if any, selects the reset or verification screen. All
 * fields go through AuthField, and validity comes from AccountValidation, where a null result
 * means the input passed.
 */
package pl.elbenex.mglycemia.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.core.family.AccountValidation
import pl.elbenex.mglycemia.ui.components.ActionButton

/**
 * Formularz konta.
 * Zawiera:
 * - logowanie + rejestrację (jeden ekran, przełącznik trybu, drugie pole hasła
 *   i checkbox zgód w trybie rejestracji);
 * - reset hasła kodem (gdy [resetEmail] nie jest null);
 * - "Zapomniałem hasła" (wysyła adres przez [onForgotPassword]);
 * - ekran weryfikacji kodu po rejestracji.
 *
 * [resetEmail] nie-null = pokaż ekran resetu hasła; w przeciwnym razie
 * [verificationEmail] null = pokaż ekran logowania/rejestracji; nie-null = pokaż
 * ekran wpisania kodu weryfikacyjnego.
 */
@Composable
fun AccountAuthForm(
    isLoading: Boolean,
    verificationEmail: String?,
    resetEmail: String? = null,
    onSubmit: (email: String, password: String, register: Boolean) -> Unit,
    onVerify: (email: String, code: String) -> Unit,
    onResend: (email: String) -> Unit,
    onForgotPassword: (email: String) -> Unit = {},
    onResetPassword: (email: String, code: String, newPassword: String) -> Unit = { _, _, _ -> },
    onBack: () -> Unit = {},
) {
    if (resetEmail != null) {
        ResetPasswordForm(resetEmail, isLoading, onResetPassword, onBack)
        return
    }
    if (verificationEmail != null) {
        VerificationCodeForm(verificationEmail, isLoading, onVerify, onResend)
        return
    }
    // These remembered values come after the early returns above. While the reset or verification
    // screen is shown, this state leaves composition, so returning to this screen starts again
    // with empty fields and sign-in mode.
    var showForgotPassword by remember { mutableStateOf(false) }
    var isRegister by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeatPassword by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var consent by remember { mutableStateOf(false) }

    // ForgotPasswordForm seeds its field from the email typed here, and submitting writes the sent
    // address back into email. The flag is not cleared on submit, so this form stays up until
    // onBack runs or the caller supplies resetEmail, which takes priority above.
    if (showForgotPassword) {
        ForgotPasswordForm(
            email = email,
            isLoading = isLoading,
            onSubmit = { targetEmail ->
                email = targetEmail
                onForgotPassword(targetEmail)
            },
            onBack = { showForgotPassword = false },
        )
        return
    }

    // Błędy pokazywane pod odpowiednim polem dopiero, gdy user zaczął pisać
    // w tym polu (sprawdzamy `... .isNotEmpty()`), żeby pusty formularz nie
    // palił wszystkiego na czerwono od razu.
    val emailError = AccountValidation.emailError(email)
    // The email is passed along with the password so a CONTAINS_EMAIL result can be produced.
    // Validation runs on the untrimmed text, while submission sends email.trim().
    val passwordError = AccountValidation.passwordError(password, email)
    // Only relevant in register mode, and only once the repeat field has text, so an empty repeat
    // field shows no mismatch message even though it still blocks submission through canSubmit.
    val mismatch = isRegister && repeatPassword.isNotEmpty() &&
        !AccountValidation.passwordsMatch(password, repeatPassword)
    // In sign-in mode the last clause is true whatever repeatPassword and consent hold. For
    // example, sign-in with a valid email and a password with no error enables the button even
    // with the consent box unchecked. In register mode both the match and the consent checkbox are
    // also required.
    val canSubmit = !isLoading &&
        emailError == null &&
        passwordError == null &&
        (!isRegister || (AccountValidation.passwordsMatch(password, repeatPassword) && consent))

    Column(modifier = Modifier.fillMaxWidth()) {
        // Switching mode clears only repeatPassword. This means a stale repeat value cannot
        // satisfy the match check after coming back to register mode. Email, password and consent
        // keep their values.
        AuthModeSwitch(
            isRegister = isRegister,
            enabled = !isLoading,
            onModeChange = {
                isRegister = it
                repeatPassword = ""
            },
        )
        Spacer(Modifier.height(12.dp))
        AuthField(
            label = stringResource(R.string.family_email_hint),
            value = email,
            onValueChange = { email = it },
            enabled = !isLoading,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next,
            supportingText = if (email.isNotEmpty() && emailError != null) stringResource(R.string.auth_error_email) else null,
        )
        Spacer(Modifier.height(10.dp))
        // In register mode this field uses Next, so the keyboard moves focus to the repeat field
        // instead of firing onDone. In sign-in mode Done submits, and only when canSubmit holds.
        AuthField(
            label = stringResource(R.string.family_password_hint),
            value = password,
            onValueChange = { password = it },
            enabled = !isLoading,
            keyboardType = KeyboardType.Password,
            imeAction = if (isRegister) ImeAction.Next else ImeAction.Done,
            supportingText = if (password.isNotEmpty() && passwordError != null) passwordErrorText(passwordError) else null,
            hidePassword = !passwordVisible,
            onToggleVisibility = { passwordVisible = !passwordVisible },
            onDone = { if (canSubmit) onSubmit(email.trim(), password, isRegister) },
        )
        if (isRegister) {
            Spacer(Modifier.height(10.dp))
            // There is no onToggleVisibility here, so this field has no eye icon. It follows the
            // same passwordVisible flag toggled from the password field above.
            AuthField(
                label = stringResource(R.string.auth_password_repeat),
                value = repeatPassword,
                onValueChange = { repeatPassword = it },
                enabled = !isLoading,
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
                supportingText = if (mismatch) stringResource(R.string.auth_error_password_mismatch) else null,
                hidePassword = !passwordVisible,
                onDone = { if (canSubmit) onSubmit(email.trim(), password, true) },
            )
            Spacer(Modifier.height(12.dp))
            ConsentRow(
                checked = consent,
                enabled = !isLoading,
                onCheckedChange = { consent = it },
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.auth_register_hint),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        } else {
            // The forgot-password link exists only in sign-in mode and switches this composable to
            // ForgotPasswordForm through local state, with no callback to the caller.
            Spacer(Modifier.height(2.dp))
            TextButton(
                onClick = { showForgotPassword = true },
                modifier = Modifier.align(Alignment.End),
                enabled = !isLoading,
            ) {
                Text(stringResource(R.string.auth_forgot_password))
            }
        }
        Spacer(Modifier.height(14.dp))
        // The label shows the working text whenever isLoading is true, whatever the mode. onClick
        // does not recheck canSubmit because enabled already blocks clicks while it is false.
        ActionButton(
            text = stringResource(
                if (isLoading) R.string.auth_working
                else if (isRegister) R.string.family_register
                else R.string.family_sign_in,
            ),
            onClick = { onSubmit(email.trim(), password, isRegister) },
            enabled = canSubmit,
        )
    }
}

/**
 * Asks for the address to send a reset code to. It keeps its own copy of the email, initialised
 * once from the parent's value, so later changes to that parameter do not reach the field.
 */
@Composable
private fun ForgotPasswordForm(
    email: String,
    isLoading: Boolean,
    onSubmit: (String) -> Unit,
    onBack: () -> Unit,
) {
    var value by remember { mutableStateOf(email) }
    val error = AccountValidation.emailError(value)
    // isNotBlank is checked on its own, beside the validator, so an empty or whitespace-only field
    // can never enable sending. The submitted address is trimmed.
    val canSubmit = !isLoading && value.isNotBlank() && error == null
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.auth_forgot_password_title),
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.auth_forgot_password_desc),
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        )
        Spacer(Modifier.height(12.dp))
        AuthField(
            label = stringResource(R.string.family_email_hint),
            value = value,
            onValueChange = { value = it },
            enabled = !isLoading,
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Done,
            supportingText = if (value.isNotEmpty() && error != null) stringResource(R.string.auth_error_email) else null,
            onDone = { if (canSubmit) onSubmit(value.trim()) },
        )
        Spacer(Modifier.height(14.dp))
        ActionButton(
            text = if (isLoading) stringResource(R.string.auth_working)
            else stringResource(R.string.auth_forgot_password_submit),
            onClick = { onSubmit(value.trim()) },
            enabled = canSubmit,
        )
        Spacer(Modifier.height(4.dp))
        TextButton(onClick = onBack, enabled = !isLoading) {
            Text(stringResource(R.string.auth_back))
        }
    }
}

/**
 * Takes the emailed code and a new password twice for the given email. It is shown instead of
 * everything else while resetEmail is non-null, and onBack leaves it.
 */
@Composable
private fun ResetPasswordForm(
    email: String,
    isLoading: Boolean,
    onSubmit: (email: String, code: String, newPassword: String) -> Unit,
    onBack: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var repeatPassword by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }

    // The new password is checked against the fixed reset email, so a CONTAINS_EMAIL error refers
    // to that address.
    val passwordError = AccountValidation.passwordError(newPassword, email)
    val mismatch = repeatPassword.isNotEmpty() && !AccountValidation.passwordsMatch(newPassword, repeatPassword)
    // The code must have at least 4 characters after trimming, and the field already caps it at 8
    // digits. The passwords must also match, while the mismatch message above only appears once
    // the repeat field is non-empty.
    val canSubmit = !isLoading && code.trim().length >= 4 && passwordError == null &&
        AccountValidation.passwordsMatch(newPassword, repeatPassword)

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.auth_reset_title),
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.auth_reset_code_sent, email),
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        )
        Spacer(Modifier.height(12.dp))
        AuthField(
            label = stringResource(R.string.auth_code_label),
            value = code,
            onValueChange = { code = it.filter(Char::isDigit).take(8) },
            enabled = !isLoading,
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Next,
            supportingText = null,
        )
        Spacer(Modifier.height(10.dp))
        AuthField(
            label = stringResource(R.string.auth_reset_new_password),
            value = newPassword,
            onValueChange = { newPassword = it },
            enabled = !isLoading,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Next,
            supportingText = if (newPassword.isNotEmpty() && passwordError != null) passwordErrorText(passwordError) else null,
            hidePassword = !passwordVisible,
            onToggleVisibility = { passwordVisible = !passwordVisible },
        )
        Spacer(Modifier.height(10.dp))
        AuthField(
            label = stringResource(R.string.auth_reset_repeat_password),
            value = repeatPassword,
            onValueChange = { repeatPassword = it },
            enabled = !isLoading,
            keyboardType = KeyboardType.Password,
            imeAction = ImeAction.Done,
            supportingText = if (mismatch) stringResource(R.string.auth_error_password_mismatch) else null,
            hidePassword = !passwordVisible,
            onDone = { if (canSubmit) onSubmit(email, code.trim(), newPassword) },
        )
        Spacer(Modifier.height(14.dp))
        ActionButton(
            text = if (isLoading) stringResource(R.string.auth_working)
            else stringResource(R.string.auth_reset_submit),
            onClick = { onSubmit(email, code.trim(), newPassword) },
            enabled = canSubmit,
        )
        Spacer(Modifier.height(4.dp))
        TextButton(onClick = onBack, enabled = !isLoading) {
            Text(stringResource(R.string.auth_back))
        }
    }
}

/**
 * Collects the verification code sent to email after registration. The code is 4 to 8 digits, and
 * the resend button can be pressed at any time while not loading.
 */
@Composable
private fun VerificationCodeForm(
    email: String,
    isLoading: Boolean,
    onVerify: (email: String, code: String) -> Unit,
    onResend: (email: String) -> Unit,
) {
    var code by remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.auth_code_title),
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.auth_code_sent, email),
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        )
        Spacer(Modifier.height(12.dp))
        AuthField(
            label = stringResource(R.string.auth_code_label),
            value = code,
            onValueChange = { code = it.filter(Char::isDigit).take(8) },
            enabled = !isLoading,
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
            supportingText = null,
            onDone = { if (code.length >= 4) onVerify(email, code) },
        )
        Spacer(Modifier.height(12.dp))
        ActionButton(
            text = if (isLoading) stringResource(R.string.auth_working)
            else stringResource(R.string.auth_code_confirm),
            onClick = { onVerify(email, code) },
            enabled = !isLoading && code.length >= 4,
        )
        Spacer(Modifier.height(4.dp))
        // onResend only receives the email. The typed code is kept, and no countdown or limit is
        // enforced here.
        TextButton(onClick = { onResend(email) }, enabled = !isLoading) {
            Text(stringResource(R.string.auth_code_resend))
        }
    }
}

/**
 * A consent checkbox row in which tapping anywhere on the row toggles the value. The link text has
 * its own clickable, which takes the tap, so tapping it opens the terms page without toggling the
 * checkbox.
 */
@Composable
private fun ConsentRow(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Passing null for onCheckedChange when disabled makes the checkbox non-interactive,
        // matching the row's clickable(enabled = enabled).
        Checkbox(
            checked = checked,
            onCheckedChange = if (enabled) onCheckedChange else null,
            modifier = Modifier.size(28.dp),
        )
        Text(
            text = stringResource(R.string.auth_consent_prefix),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = stringResource(R.string.auth_consent_link),
            modifier = Modifier.clickable(enabled = enabled) {
                // Brak aplikacji do otwarcia linku nie może wywrócić ekranu.
                runCatching {
                    uriHandler.openUri("https://app-terms.example/terms")
                }
            },
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            ),
        )
    }
}

/**
 * Maps a password validation result to its message. Both length errors share one string, and null
 * maps to null so callers can pass the result straight on as supportingText. It is composable only
 * because stringResource needs composition.
 */
@Composable
private fun passwordErrorText(error: AccountValidation.PasswordError?): String? = when (error) {
    null -> null
    AccountValidation.PasswordError.TOO_SHORT,
    AccountValidation.PasswordError.TOO_LONG -> stringResource(R.string.auth_error_password_length)
    AccountValidation.PasswordError.CONTAINS_EMAIL -> stringResource(R.string.auth_error_password_contains_email)
}

/**
 * A two-segment sign-in/register toggle. The chips take equal width through weight(1f), and each
 * reports the fixed mode it stands for instead of flipping the current one.
 */
@Composable
private fun AuthModeSwitch(
    isRegister: Boolean,
    enabled: Boolean,
    onModeChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ModeChip(
            text = stringResource(R.string.auth_mode_sign_in),
            selected = !isRegister,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onClick = { onModeChange(false) },
        )
        ModeChip(
            text = stringResource(R.string.auth_mode_register),
            selected = isRegister,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onClick = { onModeChange(true) },
        )
    }
}

@Composable
private fun ModeChip(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The selected chip's own click is turned off below. Tapping the active mode therefore never
    // calls onModeChange, which would otherwise clear repeatPassword for nothing.
    val background = if (selected) MaterialTheme.colorScheme.primaryContainer
        else MaterialTheme.colorScheme.surfaceVariant
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(11.dp))
            .background(background)
            .clickable(enabled = enabled && !selected, onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge.copy(
                color = if (selected) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            ),
        )
    }
}

/**
 * One shared single-line outlined field for every form here. Error styling is tied to
 * supportingText: any non-null text both appears under the field and turns it red, so callers pass
 * null to mean no error.
 */
@Composable
private fun AuthField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    supportingText: String?,
    hidePassword: Boolean = false,
    onToggleVisibility: (() -> Unit)? = null,
    onDone: (() -> Unit)? = null,
) {
    // Masking depends only on hidePassword, so a field with hidePassword true but no toggle, like
    // the repeat fields, still follows the visibility of its paired field.
    val visualTransformation = if (hidePassword) PasswordVisualTransformation() else VisualTransformation.None
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        trailingIcon = onToggleVisibility?.let { toggle ->
            {
                // The icon shows the action it performs. While the text is hidden it shows
                // Visibility with the "show" description, and once the text is revealed it shows
                // VisibilityOff.
                IconButton(onClick = toggle, enabled = enabled) {
                    Icon(
                        imageVector = if (hidePassword) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
                        contentDescription = stringResource(
                            if (hidePassword) R.string.auth_show_password else R.string.auth_hide_password,
                        ),
                    )
                }
            }
        },
        supportingText = supportingText?.let { { Text(it) } },
        isError = supportingText != null,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions(
            onDone = { onDone?.invoke() },
        ),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}

/**
 * Dialog potwierdzenia usunięcia konta. Wymaga ponownego podania hasła.
 * Przycisk potwierdzenia zostaje wyłączony, dopóki pole jest puste.
 */
@Composable
fun DeleteAccountDialog(
    isLoading: Boolean,
    error: String?,
    onConfirm: (password: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The typed password lives only inside the dialog and is passed to onConfirm unchanged. There
    // is no trimming and no validation beyond being non-empty.
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    val canConfirm = !isLoading && password.isNotEmpty()

    // Outside taps and back presses are ignored while isLoading, so the dialog cannot be dismissed
    // while a deletion request is running. The confirm button rechecks canConfirm before calling
    // onConfirm.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        confirmButton = {
            TextButton(onClick = { if (canConfirm) onConfirm(password) }, enabled = canConfirm) {
                Text(stringResource(R.string.family_delete_confirm))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isLoading) {
                Text(stringResource(R.string.family_delete_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.family_delete_title))
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(R.string.family_delete_body),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(12.dp))
                // The caller's error string is shown directly under the password field, which
                // marks it red through AuthField. The keyboard Done action confirms under the same
                // canConfirm rule as the button.
                AuthField(
                    label = stringResource(R.string.family_delete_password_label),
                    value = password,
                    onValueChange = { password = it },
                    enabled = !isLoading,
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                    supportingText = error,
                    hidePassword = !passwordVisible,
                    onToggleVisibility = { passwordVisible = !passwordVisible },
                    onDone = { if (canConfirm) onConfirm(password) },
                )
            }
        },
    )
}
