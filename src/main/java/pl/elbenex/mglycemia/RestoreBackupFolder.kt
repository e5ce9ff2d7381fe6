/*
 * Forwards the folder URI and password to the controller's restore and returns the import result
 * it gives.
 */
package pl.elbenex.mglycemia

import android.net.Uri

internal suspend fun restoreFolderBackup(
    activity: PumpDashboardActivity,
    uri: Uri,
    password: CharArray?,
): ImportResult = activity.controller.restoreBackupFolder(uri, password)
