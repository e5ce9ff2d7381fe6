/*
 * Pairs a history log record with a sourceId string.
 */
package pl.elbenex.mglycemia

import pl.elbenex.mglycemia.core.domain.model.HistoryLogRecord

data class StoredHistoryRecord(
    val sourceId: String,
    val record: HistoryLogRecord,
)
