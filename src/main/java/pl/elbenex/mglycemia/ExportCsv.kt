/*
 * Hands the CSV export to the activity's controller and returns its list of files.
 */
package pl.elbenex.mglycemia

import java.io.File

private suspend fun exportCsv(
    activity: PumpDashboardActivity,
): List<File> = activity.controller.exportCsv()
