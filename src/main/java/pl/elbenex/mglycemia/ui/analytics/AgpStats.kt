/*
 * Packages glucose statistics for analytics views. from() builds them from a PumpUiState, copying
 * the distribution percentages and the mean, min, max, SD, CV and GMI fields straight across. When
 * the state reports no readings in the window, from() returns Empty but keeps the TIR, below and
 * above percentages from the state. hasData and isStable are computed on each access rather than
 * stored.
 */
package pl.elbenex.mglycemia.ui.analytics

import pl.elbenex.mglycemia.PumpUiState
import pl.elbenex.mglycemia.core.domain.analytics.AgpBands

data class AgpStats(
    val totalReadings: Int,
    val veryLowPercent: Double,
    val lowPercent: Double,
    val inRangePercent: Double,
    val highPercent: Double,
    val veryHighPercent: Double,
    val meanMgDl: Double?,
    val minMgDl: Int?,
    val maxMgDl: Int?,
    val sdMgDl: Double?,
    val cvPercent: Double?,
    val gmiPercent: Double?,
    val tirPercent: Int?,
    val belowPercent: Int?,
    val abovePercent: Int?
) {
    val hasData: Boolean get() = totalReadings > 0

    /**
     * True only when CV is present and at most 36.0. A CV of 36.0 counts as stable, 36.1 does not,
     * and a null CV gives false.
     */
    val isStable: Boolean get() = cvPercent != null && cvPercent <= AgpBands.CV_STABLE

    companion object {
        /**
         * All-zero percentages and null measures, so hasData is false and isStable is false.
         */
        val Empty = AgpStats(
            totalReadings = 0,
            veryLowPercent = 0.0,
            lowPercent = 0.0,
            inRangePercent = 0.0,
            highPercent = 0.0,
            veryHighPercent = 0.0,
            meanMgDl = null,
            minMgDl = null,
            maxMgDl = null,
            sdMgDl = null,
            cvPercent = null,
            gmiPercent = null,
            tirPercent = null,
            belowPercent = null,
            abovePercent = null
        )

        fun from(state: PumpUiState): AgpStats {
            // A null readings count is treated as zero, so it takes the Empty path.
            val total = state.readingsInWindow ?: 0
            if (total <= 0) {
                return Empty.copy(
                    tirPercent = state.tirPercent,
                    belowPercent = state.belowPercent,
                    abovePercent = state.abovePercent
                )
            }
            return AgpStats(
                totalReadings = total,
                veryLowPercent = state.agpVeryLowPercent,
                lowPercent = state.agpLowPercent,
                inRangePercent = state.agpInRangePercent,
                highPercent = state.agpHighPercent,
                veryHighPercent = state.agpVeryHighPercent,
                meanMgDl = state.avgGlucoseMgDl?.toDouble(),
                minMgDl = state.minGlucoseMgDl,
                maxMgDl = state.maxGlucoseMgDl,
                sdMgDl = state.glucoseSdMgDl,
                cvPercent = state.glucoseCvPercent,
                gmiPercent = state.gmiPercent,
                tirPercent = state.tirPercent,
                belowPercent = state.belowPercent,
                abovePercent = state.abovePercent
            )
        }
    }
}
