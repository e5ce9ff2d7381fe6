/*
 * Hands the backup CSV export to the activity's controller and returns the file it gives.
 */
package pl.elbenex.mglycemia

import java.io.File

internal suspend fun buildBackupFile(
    activity: PumpDashboardActivity,
): File = activity.controller.exportBackupCsv()
