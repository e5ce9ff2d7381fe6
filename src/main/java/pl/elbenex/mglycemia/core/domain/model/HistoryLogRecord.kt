/*
 * One pump history log record as read from the pump: its sequence number, the raw record bytes
 * in Base64, the event type id and the pump's own time in seconds.
 */
package pl.elbenex.mglycemia.core.domain.model

data class HistoryLogRecord(
    val sequenceNumber: Int,
    val rawBytesB64: String,
    val eventTypeId: Int,
    val pumpTimeSeconds: Long,
)
