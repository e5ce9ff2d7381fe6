/*
 * Passes the stream to the controller's backup import, then closes it even if the import throws.
 */
package pl.elbenex.mglycemia.export

import java.io.InputStream

import pl.elbenex.mglycemia.ImportResult
import pl.elbenex.mglycemia.PumpDashboardActivity

internal suspend fun importBackupStream(
    input: InputStream,
    activity: PumpDashboardActivity,
): ImportResult = input.use { activity.controller.importBackupCsv(it) }
