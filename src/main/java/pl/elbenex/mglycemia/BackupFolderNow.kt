/*
 * Asks the activity's controller to back up now, always returning null.
 */
package pl.elbenex.mglycemia

suspend fun backupToFolder(activity: PumpDashboardActivity): ImportResult? {
    activity.controller.backupNow()
    return null
}
