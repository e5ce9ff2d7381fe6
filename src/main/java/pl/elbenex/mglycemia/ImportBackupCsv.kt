/*
 * Passes the stream to the controller's backup import, then closes it even if the import throws.
 */
package pl.elbenex.mglycemia

import java.io.InputStream

private suspend fun importBackupCsv(
    input: InputStream,
    activity: PumpDashboardActivity,
): ImportResult = input.use { activity.controller.importBackupCsv(it) }
