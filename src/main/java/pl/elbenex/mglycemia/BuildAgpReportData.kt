/*
 * Gets AGP report data from the activity's controller and suspends until the call returns.
 */
package pl.elbenex.mglycemia

import pl.elbenex.mglycemia.core.domain.analytics.AgpReportData

private suspend fun buildAgpReportData(
    activity: PumpDashboardActivity,
): AgpReportData? = activity.controller.buildAgpReportData(days = 14)
