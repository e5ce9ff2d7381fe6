/*
 * Turns off backup through the activity's controller, always returning null.
 */
package pl.elbenex.mglycemia

suspend fun disableFolderBackup(activity: PumpDashboardActivity): ImportResult? {
    activity.controller.disableBackup()
    return null
}
