/*
 * Hands the CSV export to the activity's controller and returns its list of files.
 */
package pl.elbenex.mglycemia

import java.io.File

internal suspend fun buildCsvFiles(
    activity: PumpDashboardActivity,
): List<File> = activity.controller.exportCsv()
