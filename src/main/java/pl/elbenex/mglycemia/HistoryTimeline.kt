/*
 * Turns stored pump history rows into chart insulin events: boluses and auto-basal micro-boluses.
 * Rows are grouped by source, deduplicated and ordered by unsigned sequence, then fed through
 * Clock. Clock checks each row against its decoded bytes and turns relative offsets into epoch
 * milliseconds from the latest accepted reference record. projectSource then pairs bolus amounts
 * with their adjacent detail records and with earlier programmed entries. resolveForward runs the
 * same clock over paged fetches to fill in missing times, and AutoBasalCollector sums
 * already-timed micro-boluses into optional buckets. Clock must see one source's records in
 * ascending sequence order, because its gap detection compares each record with the one before.
 */
package pl.elbenex.mglycemia

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Base64
import java.util.TreeMap

import pl.elbenex.mglycemia.core.ble.messages.BolusActivationType
import pl.elbenex.mglycemia.core.ble.messages.MedtronicHistoryEvent
import pl.elbenex.mglycemia.core.ble.messages.MedtronicHistoryEventType
import pl.elbenex.mglycemia.core.ble.messages.MedtronicHistoryParser
import pl.elbenex.mglycemia.core.ble.messages.MedtronicHistoryRecord
import pl.elbenex.mglycemia.core.domain.model.HistoryLogRecord

/**
 * Pure reconstruction of insulin events and an absolute timeline from raw
 * pump history records.
 *
 * Times come from the latest ReferenceTime / NGPReferenceTime anchor plus
 * each record's relative offset. A sequence gap or an unreadable record
 * clears the anchor and starts a new clock segment; nothing is timed until
 * the next valid reference (no backward fill; segments never connect
 * across gaps).
 *
 * Event ids are `<sourceId length>:<sourceId>:<sequenceNumber>`.
 */
object HistoryTimeline {
    /**
     * Built only by resolveForward; range stays empty unless keepRange was set.
     */
    class Resolution(
        /** In-range rows for chart colouring; the time falls back to the resolved one. */
        val range: List<StoredRow>,
        /** Rows whose missing time was resolved by the clock. */
        val resolved: List<StoredRow>,
    )

    /**
     * A null timeMs means the row has no usable absolute time yet.
     */
    data class StoredRow(val record: HistoryLogRecord, val timeMs: Long?)

    /**
     * Built by Clock.step, or by projectStored with segment 0 for every row, since stored times
     * need no continuity check.
     */
    data class Timed(
        val parsed: MedtronicHistoryRecord,
        val timeMs: Long?,
        /** Clock segment of the source; same segment + adjacent sequence is
         *  the only rule for connecting a bolus record with its detail. */
        val segment: Long,
    )

    /**
     * A programmed bolus waiting for its delivered record; only timed programmed records are
     * stored, so timeMs is never null.
     */
    private data class Program(
        val timeMs: Long,
        val segment: Long,
        val detail: MedtronicHistoryEvent.BolusProgrammedDetail?,
    )

    // History event-type ids that carry bolus data.
    val BOLUS_TYPE_IDS: List<Int> = listOf(
        MedtronicHistoryEventType.BOLUS_PROGRAMMED_P1.id,
        MedtronicHistoryEventType.BOLUS_PROGRAMMED_P2.id,
        MedtronicHistoryEventType.BOLUS_DELIVERED_P1.id,
        MedtronicHistoryEventType.BOLUS_DELIVERED_P2.id,
    )
    val AUTO_BASAL_TYPE_ID: Int = MedtronicHistoryEventType.AUTO_BASAL_DELIVERY.id

    /** Insulin events inside [fromMs, toMs], timed through the relative clock. */
    fun project(
        records: List<StoredHistoryRecord>,
        fromMs: Long,
        toMs: Long,
    ): List<ChartInsulinEvent> {
        // An inverted window returns nothing instead of throwing.
        if (fromMs > toMs) return emptyList()
        val out = mutableListOf<ChartInsulinEvent>()
        // Each source gets its own clock and its own pairing state, so equal sequence numbers from
        // different sources never interact.
        for ((sourceId, rows) in records.groupBy { it.sourceId }) {
            out += projectSource(sourceId, buildTimed(rows.map { it.record }))
        }
        // The window is applied only after projection, so records outside it still anchor the
        // clock and pair programmed with delivered for events inside it; ordering ties on time are
        // broken by id, which keeps the output deterministic.
        return out
            .filter { it.timestampMs in fromMs..toMs }
            .sortedWith(compareBy<ChartInsulinEvent> { it.timestampMs }.thenBy { it.id })
    }

    /** Insulin events inside [fromMs, toMs] from rows that already carry a
     *  time; rows without one are skipped. */
    fun projectStored(
        records: List<TimedHistoryRecord>,
        fromMs: Long,
        toMs: Long,
    ): List<ChartInsulinEvent> {
        if (fromMs > toMs) return emptyList()
        val out = mutableListOf<ChartInsulinEvent>()
        for ((sourceId, rows) in records.groupBy { it.sourceId }) {
            // distinctBy keeps the first row seen per sequence, and the unsigned sort puts
            // sequences above Int.MAX_VALUE (negative as Int) after the small ones.
            val timed = rows
                .distinctBy { it.record.sequenceNumber }
                .sortedBy { unsignedSequence(it.record.sequenceNumber) }
                .mapNotNull { row ->
                    val parsed = verify(row.record)?.parsed ?: return@mapNotNull null
                    // Rows that fail verification or have no time are dropped, so they are also
                    // missing from bySeq and cannot serve as a neighbouring detail record.
                    Timed(parsed, row.timeMs ?: return@mapNotNull null, segment = 0)
                }
            out += projectSource(sourceId, timed)
        }
        return out
            .filter { it.timestampMs in fromMs..toMs }
            .sortedWith(compareBy<ChartInsulinEvent> { it.timestampMs }.thenBy { it.id })
    }

    /** Clock-resolved time per sequence number; null where unresolved. */
    fun resolveTimes(records: List<StoredHistoryRecord>): Map<Int, Long?> {
        // Reference and unverifiable records get no entry because step returns null for them; if
        // two sources share a sequence number, associate keeps the later one.
        val timed = records
            .groupBy { it.sourceId }
            .flatMap { (_, rows) -> buildTimed(rows.map { it.record }) }
        return timed.associate { it.parsed.sequenceNumber to it.timeMs }
    }

    /**
     * Forward time resolution for rows that came without usable timestamps.
     * The clock starts from [predecessor] (if any) and walks pages fetched
     * from [fromSeq] through [fetch] `(fromSeq, limit)`. Past [throughSeq]
     * the walk goes on only while it keeps resolving rows that lack a time.
     * With [keepRange], rows up to [throughSeq] are also returned in
     * [Resolution.range].
     */
    fun resolveForward(
        predecessor: StoredRow?,
        fromSeq: Long,
        throughSeq: Long,
        keepRange: Boolean,
        chunk: Int = RESOLVE_CHUNK,
        fetch: (fromSeq: Long, limit: Int) -> List<StoredRow>,
    ): Resolution {
        // The clock is seeded so that the first fetched row can continue the predecessor's
        // segment. A non-reference predecessor with timeMs 1_000_000 and pumpTimeSeconds 300 gives
        // an anchor at 700_000 ms. A predecessor without a time keeps sequence continuity but no
        // anchor.
        val clock: Clock =
            if (predecessor == null) {
                Clock()
            } else if (isReferenceType(predecessor.record.eventTypeId)) {
                // A reference predecessor anchors the clock directly.
                Clock().also { it.step(predecessor.record) }
            } else {
                // Back out the predecessor's relative offset to get its anchor.
                val base = predecessor.timeMs?.minus(predecessor.record.pumpTimeSeconds * 1000L)
                Clock(
                    base?.let { Instant.ofEpochMilli(it) },
                    unsignedSequence(predecessor.record.sequenceNumber),
                )
            }
        val inRange = mutableListOf<StoredRow>()
        val resolved = mutableListOf<StoredRow>()
        var cursor = fromSeq
        // The cursor is bounded by the largest unsigned 32-bit sequence, so the walk ends after
        // that sequence has been fetched.
        walk@ while (cursor <= MAX_UNSIGNED_SEQUENCE) {
            val rows = fetch(cursor, chunk)
            // An empty page means there is nothing further to resolve.
            if (rows.isEmpty()) break
            for (row in rows) {
                val seq = unsignedSequence(row.record.sequenceNumber)
                // Every row advances the clock, even rows already timed or outside the range, so
                // gap and anchor state stay in step with the sequence.
                val time = clock.step(row.record)?.timeMs
                // Past the range, stop at the first row the clock adds no time to.
                if (seq > throughSeq && (row.timeMs != null || time == null)) {
                    break@walk
                }
                // Rows without a stored time take the clock's.
                if (row.timeMs == null && time != null) {
                    resolved += StoredRow(row.record, time)
                }
                if (keepRange && seq <= throughSeq) {
                    // In-range rows prefer their stored time and fall back to the clock's.
                    inRange += StoredRow(row.record, row.timeMs ?: time)
                }
            }
            // The next page starts just after the last row returned, which assumes fetch returns
            // rows in ascending sequence.
            cursor = unsignedSequence(rows.last().record.sequenceNumber) + 1
        }
        return Resolution(inRange, resolved)
    }

    private fun projectSource(sourceId: String, timed: List<Timed>): List<ChartInsulinEvent> {
        // Each bolus amounts record takes its detail from the next record
        // (same segment, next sequence); a delivered bolus is paired with the
        // latest programmed one of the same bolus id.
        // Different segments never connect: the clock may have restarted
        // between programmed and delivered.
        val bySeq = timed.associateBy { unsignedSequence(it.parsed.sequenceNumber) }
        // Keyed by bolus id, this holds the latest timed programmed bolus not yet used by a
        // delivered one.
        val programmedAt = HashMap<Int, Program>()
        val out = mutableListOf<ChartInsulinEvent>()

        for (row in timed) {
            val record = row.parsed
            val timeMs = row.timeMs
            val segment = row.segment
            // For the record at sequence 41 only sequence 42 is considered, and only when both are
            // timed and in the same segment.
            val next = bySeq[unsignedSequence(record.sequenceNumber) + 1]
                ?.takeIf { timeMs != null && it.timeMs != null && it.segment == segment }
            val adjacentDetail = next?.parsed?.event
            when (val event = record.event) {
                is MedtronicHistoryEvent.BolusAmounts -> {
                    if (!event.delivered) {
                        // Latest programmed per bolus id wins.
                        programmedAt.remove(event.bolusId)
                        if (timeMs != null) {
                            programmedAt[event.bolusId] = Program(
                                timeMs,
                                segment,
                                adjacentDetail as? MedtronicHistoryEvent.BolusProgrammedDetail,
                            )
                        }
                        continue
                    }
                    // The entry is used up even when this delivered record is later skipped, so a
                    // programmed bolus pairs with at most one delivered record.
                    val program = programmedAt.remove(event.bolusId)
                    if (timeMs == null) continue
                    // For example, fastIu 2.5 plus extendedIu 1.0 gives 3.5 U. Each part and the
                    // sum must pass validAmount, and a zero total produces no event.
                    val total = event.fastIu + event.extendedIu
                    if (!validAmount(event.fastIu) || !validAmount(event.extendedIu) ||
                        !validAmount(total) || total == 0.0
                    ) continue
                    // The activation type comes only from a BolusDeliveredDetail at the next
                    // sequence; any other neighbour leaves it null.
                    val deliveredType = (adjacentDetail as? MedtronicHistoryEvent.BolusDeliveredDetail)?.activationType
                    // A programmed only owns this delivered within 24h and its
                    // own segment; otherwise its reason is ignored.
                    val reason =
                        program
                            ?.takeIf { it.segment == segment && timeMs - it.timeMs in 0..MAX_PROGRAM_AGE_MS }
                            ?.detail
                    out += ChartInsulinEvent(
                        id = eventId(sourceId, unsignedSequence(record.sequenceNumber)),
                        timestampMs = timeMs,
                        units = total,
                        kind = classify(deliveredType, reason),
                    )
                }
                is MedtronicHistoryEvent.AutoBasalMicroBolus -> {
                    // Untimed, out-of-range or zero micro-boluses produce no event.
                    if (timeMs != null &&
                        validAmount(event.amountIu) && event.amountIu > 0.0
                    ) {
                        out += ChartInsulinEvent(
                            id = eventId(sourceId, unsignedSequence(record.sequenceNumber)),
                            timestampMs = timeMs,
                            units = event.amountIu,
                            kind = InsulinEventKind.AUTO_BASAL,
                        )
                    }
                }
                else -> Unit
            }
        }
        return out
    }

    /** Sequence-ordered assignment through the relative clock with segment counting. */
    private fun buildTimed(records: List<HistoryLogRecord>): List<Timed> {
        // A fresh clock per call keeps segments and anchors local to one source.
        val clock = Clock()
        return records
            .distinctBy { it.sequenceNumber }
            .sortedBy { unsignedSequence(it.sequenceNumber) }
            .mapNotNull { clock.step(it) }
    }

    /** Relative clock: records take their time from the latest reference
     *  anchor; a sequence gap or an unreadable record starts a new segment. */
    private class Clock(
        var reference: Instant? = null,
        var previousSequence: Long? = null,
    ) {
        /**
         * Only equality between segment values matters; the number itself has no meaning beyond
         * the count of breaks.
         */
        var segment = 0L

        fun step(raw: HistoryLogRecord): Timed? {
            val seq = unsignedSequence(raw.sequenceNumber)
            // Previous 10 and current 12 is a gap, and so is a repeated 10. Previous 0xFFFFFFFF
            // followed by 0 is also a gap, because the Long sum does not wrap.
            if (previousSequence != null && seq != previousSequence!! + 1) {
                reference = null
                segment += 1
            }
            // Recorded before verification, so an unreadable row still counts for continuity while
            // it ends the segment.
            previousSequence = seq
            val verified = verify(raw)
            if (verified == null) {
                reference = null
                segment += 1
                return null
            }
            val parsed = verified.parsed
            if (parsed.eventType == MedtronicHistoryEventType.NGP_REFERENCE_TIME ||
                parsed.eventType == MedtronicHistoryEventType.REFERENCE_TIME
            ) {
                // Fail closed: only an unambiguous reference is trusted;
                // anything else leaves an unresolved segment.
                val embedded =
                    (parsed.event as? MedtronicHistoryEvent.ReferenceTime)?.time
                        ?.takeIf { unambiguousReference(verified.bytes, it) }
                // A reference record always replaces the anchor; an ambiguous one leaves the clock
                // with no anchor at all.
                reference = embedded
                if (embedded == null) segment += 1
                return null
            }
            val timeMs =
                reference?.plusSeconds(parsed.relativeOffsetSeconds.toLong())?.toEpochMilli()
            return Timed(parsed, timeMs, segment)
        }
    }

    private class Verified(
        val bytes: ByteArray,
        val parsed: MedtronicHistoryRecord,
    )

    /** Decodes and parses a stored row; null unless sequence, offset and
     *  event type id match the parsed record. */
    private fun verify(raw: HistoryLogRecord): Verified? {
        /**
         * Malformed Base64 makes the row unverifiable rather than throwing.
         */
        val bytes = try {
            Base64.getDecoder().decode(raw.rawBytesB64)
        } catch (_: IllegalArgumentException) {
            return null
        }
        val parsed = MedtronicHistoryParser.parseRecordBody(bytes) ?: return null
        /**
         * The type id is read little-endian from the first two bytes: bytes 0x05, 0x01 give
         * 0x0105, which is 261.
         */
        if (parsed.sequenceNumber != raw.sequenceNumber ||
            parsed.relativeOffsetSeconds != raw.pumpTimeSeconds ||
            ((bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)) != raw.eventTypeId
        ) return null
        return Verified(bytes, parsed)
    }

    /**
     * Works on the stored event type id, so it can classify a row without decoding it.
     */
    fun isReferenceType(typeId: Int): Boolean =
        typeId == MedtronicHistoryEventType.NGP_REFERENCE_TIME.id ||
            typeId == MedtronicHistoryEventType.REFERENCE_TIME.id

    /** Delivered activation type is authoritative when recognized; the
     *  programmed block only adds reason the delivered type omits. */
    private fun classify(
        delivered: BolusActivationType?,
        reason: MedtronicHistoryEvent.BolusProgrammedDetail?,
    ): InsulinEventKind {
        // Activation types outside this set, and null, count as unrecognized.
        val set = setOf(
            BolusActivationType.MANUAL,
            BolusActivationType.RECOMMENDED,
            BolusActivationType.MANUALLY_CHANGED_RECOMMENDED,
            BolusActivationType.COMMANDED,
        )
        val programmed = reason?.activationType
        // COMMANDED on only one side is a contradiction and stays unknown.
        if (delivered in set && programmed in set && (delivered == BolusActivationType.COMMANDED) != (programmed == BolusActivationType.COMMANDED)) {
            return InsulinEventKind.UNKNOWN_BOLUS
        }
        val effective = when {
            delivered in set -> delivered
            programmed in set -> programmed
            else -> null
        }
        // Automatic wins over any meal or correction flags.
        if (effective == BolusActivationType.COMMANDED) return InsulinEventKind.AUTOMATIC_BOLUS
        return when {
            // Meal and correction flags come only from the paired programmed detail. For example,
            // RECOMMENDED with no reason falls through to UNKNOWN_BOLUS, because only MANUAL maps
            // to MANUAL_BOLUS.
            reason != null && reason.isMeal && reason.isCorrection -> InsulinEventKind.MEAL_CORRECTION
            reason != null && reason.isMeal -> InsulinEventKind.MEAL_BOLUS
            reason != null && reason.isCorrection -> InsulinEventKind.CORRECTION
            effective == BolusActivationType.MANUAL -> InsulinEventKind.MANUAL_BOLUS
            else -> InsulinEventKind.UNKNOWN_BOLUS
        }
    }

    /**
     * App-consumable absolute time is a UNIQUE local wall-clock that
     * resolves back to the anchor instant — ambiguous DST-fall-back times
     * (same wall-clock, two offsets) and spring-forward gaps (resolve to
     * another instant) are rejected fail-closed.
     */
    private fun unambiguousReference(bytes: ByteArray, instant: Instant): Boolean =
        try {
            // The wall-clock fields are read from bytes 9 to 15: a little-endian year, then month,
            // day, hour, minute and second; an out-of-range field throws DateTimeException, which
            // is caught below.
            val wall =
                LocalDateTime.of(
                    (bytes[9].toInt() and 0xFF) or ((bytes[10].toInt() and 0xFF) shl 8),
                    bytes[11].toInt() and 0xFF,
                    bytes[12].toInt() and 0xFF,
                    bytes[13].toInt() and 0xFF,
                    bytes[14].toInt() and 0xFF,
                    bytes[15].toInt() and 0xFF,
                )
            // The device's default zone is used, so whether a reference is accepted depends on the
            // current time-zone setting.
            val zone = ZoneId.systemDefault()
            // A gap has no valid offsets and an overlap has two, so requiring exactly one rejects
            // both; the round trip must also land on the parsed instant.
            wall.year in 2000..2099 &&
                zone.rules.getValidOffsets(wall).size == 1 &&
                wall.atZone(zone).toInstant() == instant
        } catch (_: DateTimeException) {
            false
        }

    /** Sub-day window between a Programmed and its Delivered pair. */
    private const val MAX_PROGRAM_AGE_MS = 24 * 60 * 60 * 1000L
    /** Forward-walk page size. */
    private const val RESOLVE_CHUNK = 1000
    /** Last representable unsigned record sequence. */
    private const val MAX_UNSIGNED_SEQUENCE = 0xFFFF_FFFFL

    /**
     * Reinterprets the Int bits as unsigned: -1 becomes 4294967295.
     */
    internal fun unsignedSequence(seq: Int): Long = seq.toLong() and 0xFFFF_FFFFL

    /** Length-prefixed source id keeps ids of different sources apart. */
    private fun eventId(source: String, seq: Long): String =
        "${source.length}:$source:$seq"

    /**
     * Collects auto-basal micro-boluses: one event per record when
     * [bucketMs] is not positive, otherwise one summed event per time bucket
     * with a stable `auto:` id.
     */
    class AutoBasalCollector(private val bucketMs: Long) {
        /**
         * single is used when bucketing is off; sums maps each bucket start to its total, and
         * being a TreeMap it yields events in ascending time.
         */
        private val single = mutableListOf<ChartInsulinEvent>()
        private val sums = TreeMap<Long, Double>()

        fun add(stored: TimedHistoryRecord) {
            // Rows without a time are ignored rather than guessed.
            val timeMs = stored.timeMs ?: return
            val event =
                verify(stored.record)?.parsed?.event
                    as? MedtronicHistoryEvent.AutoBasalMicroBolus ?: return
            if (!validAmount(event.amountIu) || event.amountIu <= 0.0) return
            if (bucketMs <= 0) {
                single += ChartInsulinEvent(
                    id = eventId(stored.sourceId, unsignedSequence(stored.record.sequenceNumber)),
                    timestampMs = timeMs,
                    units = event.amountIu,
                    kind = InsulinEventKind.AUTO_BASAL,
                )
            } else {
                // floorDiv rounds negative times downward too. With bucketMs 300_000, time
                // 1_000_000 falls into bucket 900_000, which is later reported at its midpoint,
                // 1_050_000.
                val key = Math.floorDiv(timeMs, bucketMs) * bucketMs
                sums.merge(key, event.amountIu) { a, b -> a + b }
            }
        }

        /**
         * Each call builds a new list from the current state, so it can be called again after more
         * add calls.
         */
        fun events(): List<ChartInsulinEvent> =
            if (bucketMs <= 0) single.toList() else sums.map { (key, units) ->
                ChartInsulinEvent(
                    id = "auto:$key",
                    timestampMs = key + bucketMs / 2,
                    units = units,
                    kind = InsulinEventKind.AUTO_BASAL,
                )
            }
    }

    /** Finite, non-negative amounts of at most 25 U. */
    private fun validAmount(units: Double): Boolean =
        units.isFinite() && units >= 0.0 && units <= 25.0
}
