package pl.elbenex.mglycemia.core.ble.messages

/**
 * One History Log record: its header (type, sequence number, seconds since the last reference
 * time) and the event parsed from its data.
 */
data class MedtronicHistoryRecord(
    val eventType: MedtronicHistoryEventType,
    val sequenceNumber: Int,
    val relativeOffsetSeconds: Long,
    val event: MedtronicHistoryEvent,
)
