/*
 * Passes AGP report data that is already built, together with the activity, to AgpReportGenerator
 * and returns the file it produces.
 */
package pl.elbenex.mglycemia

import java.io.File

import pl.elbenex.mglycemia.core.domain.analytics.AgpReportData

internal suspend fun buildAgpPdf(
    activity: PumpDashboardActivity,
    data: AgpReportData,
): File? {
    return AgpReportGenerator.generate(activity, data)
}
