/*
 * Asks for confirmation before a folder restore, listing the backup files found in the chosen
 * folder with their name, size and last-modified time. The dialog only reports the choice:
 * confirm and dismiss go to the caller, which runs or drops the restore.
 */
package pl.elbenex.mglycemia.ui.restore

import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

import pl.elbenex.mglycemia.BackupFilePreview
import pl.elbenex.mglycemia.R
import pl.elbenex.mglycemia.ui.components.appLocale

// Treść przycisku anulowania w oknie podglądu przywracania.
private val cancelButtonLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.btn_cancel)) }

/**
 * Restore preview: one line per file, "--" where the size or time is unknown.
 */
@Composable
fun RestorePreviewDialog(
    files: List<BackupFilePreview>,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val locale = appLocale()
    val dateFmt = remember(locale) { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) { Text(stringResource(R.string.backup_restore_confirm)) }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelButtonLabel) },
        title = { Text(stringResource(R.string.backup_folder_restore)) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                files.forEach { file ->
                    Column(Modifier.padding(vertical = 4.dp)) {
                        Text(file.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        val size = file.sizeBytes?.let { Formatter.formatShortFileSize(context, it) } ?: "--"
                        val modified = file.modifiedMs?.let { dateFmt.format(Date(it)) } ?: "--"
                        Text(
                            "$size · $modified",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        },
    )
}
