/*
 * Renders AGP report data to HTML, using the activity's localized share title, and writes it to
 * the given file.
 */
package pl.elbenex.mglycemia

import java.io.File

import pl.elbenex.mglycemia.core.domain.analytics.AgpHtmlReport
import pl.elbenex.mglycemia.core.domain.analytics.AgpReportData

internal suspend fun writeAgpHtml(
    file: File,
    data: AgpReportData,
    activity: PumpDashboardActivity,
) {
    // Replaces any content the file already has.
    file.writeText(
        AgpHtmlReport.render(
            data,
            activity.getString(R.string.agp_share_title),
        ),
        Charsets.UTF_8,
    )
}
