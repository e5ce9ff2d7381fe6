/*
 * Asks the activity's controller for AGP report data and suspends until it arrives.
 */
package pl.elbenex.mglycemia

import pl.elbenex.mglycemia.core.domain.analytics.AgpReportData

private suspend fun buildAgpHtmlData(
    activity: PumpDashboardActivity,
): AgpReportData? = activity.controller.buildAgpReportData(days = 14)
