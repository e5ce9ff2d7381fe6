/*
 * Tags a history log record with its source id and optional millisecond time.
 */
package pl.elbenex.mglycemia

import pl.elbenex.mglycemia.core.domain.model.HistoryLogRecord

data class TimedHistoryRecord(
    val sourceId: String,
    val record: HistoryLogRecord,
    val timeMs: Long?,
)
