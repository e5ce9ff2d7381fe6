/*
 * Asks the activity's controller for previews of the backup files at the given folder URI.
 */
package pl.elbenex.mglycemia

import android.net.Uri

internal suspend fun backupFilesFrom(
    activity: PumpDashboardActivity,
    uri: Uri,
): List<BackupFilePreview> = activity.controller.previewBackupFolder(uri)
