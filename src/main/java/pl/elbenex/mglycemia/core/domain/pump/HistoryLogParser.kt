/*
 * Declares a deprecated contract for turning pump history log records into CGM, basal and bolus
 * domain lists. Each extractor takes the same record list plus SafetyLimits. Those limits default
 * to SafetyLimits(), whose values equal the absolute bounds, so a caller that passes nothing gets
 * the widest allowed ranges.
 */
package pl.elbenex.mglycemia.core.domain.pump

import pl.elbenex.mglycemia.core.domain.model.BasalReading
import pl.elbenex.mglycemia.core.domain.model.BolusEvent
import pl.elbenex.mglycemia.core.domain.model.CgmReading
import pl.elbenex.mglycemia.core.domain.model.HistoryLogRecord

/**
 * Interface for parsing history log records into domain models.
 */
@Deprecated(
    message = "Use PumpStatus capability for history log parsing. This interface will be removed in a future version.",
    replaceWith = ReplaceWith("PumpStatus")
)
interface HistoryLogParser {
    fun extractCgmFromHistoryLogs(
        records: List<HistoryLogRecord>,
        limits: SafetyLimits = SafetyLimits(),
    ): List<CgmReading>
    fun extractBasalFromHistoryLogs(
        records: List<HistoryLogRecord>,
        limits: SafetyLimits = SafetyLimits(),
    ): List<BasalReading>
    fun extractBolusesFromHistoryLogs(
        records: List<HistoryLogRecord>,
        limits: SafetyLimits = SafetyLimits(),
    ): List<BolusEvent>
}
