/*
 * Renders stored pump history entries as Polish one-line log strings. Each entry's Base64 body is
 * decoded and handed to MedtronicHistoryParser, and the parsed event supplies the type and a
 * per-event detail. When parsing fails, the line falls back to a type looked up from the raw event
 * id and carries no detail. Time comes from a caller-supplied millisecond timestamp or from the
 * record's pump seconds, and is shown as an offset when neither is a plausible epoch. Everything
 * is stateless, so any method can be called in any order.
 */
package pl.elbenex.mglycemia

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import kotlin.math.abs
import kotlin.math.roundToInt
import pl.elbenex.mglycemia.core.ble.messages.BolusActivationType
import pl.elbenex.mglycemia.core.ble.messages.HistoryBasalDeliveryContext
import pl.elbenex.mglycemia.core.ble.messages.MedtronicHistoryEvent
import pl.elbenex.mglycemia.core.ble.messages.MedtronicHistoryEventType
import pl.elbenex.mglycemia.core.ble.messages.MedtronicHistoryParser
import pl.elbenex.mglycemia.core.ble.messages.MedtronicHistoryRecord
import pl.elbenex.mglycemia.core.domain.model.HistoryLogRecord

/**
 * Turns pump history records into readable, polish-language log lines
 * showing the event type and its important details.
 *
 * Both the parsed-detail path and the fallback produce a human-readable label
 * (base name or "Nieznane zdarzenie"), even for unknown event types and for
 * malformed bodies.
 */
class HistoryPresenter {

    /**
     * Overload without a timestamp, so the time label always comes from the record's pump seconds;
     * describeAll uses this form.
     */
    fun describe(record: HistoryLogRecord): String = describe(record, null)

    /**
     * Renders a single log line for one history entry.
     *
     * On success the full detail line is shown; if building it fails, a generic
     * line with the "Nieznane zdarzenie" label is returned instead.
     *
     * Output format on success: `{time} | #{seqnum} | 0x{id:04X} {name} | {details}`.
     */
    fun describe(record: HistoryLogRecord, timestampMs: Long?): String = try {
        // Any exception escaping buildLine is swallowed here, so a caller always gets a string for
        // every record.
        buildLine(record, timestampMs)
    } catch (e: Exception) {
        // The fallback always labels the event "Nieznane zdarzenie", even when its id maps to a
        // known type, because nothing parsed is trusted once buildLine has thrown.
        fallbackLine(record, timestampMs)
    }

    /**
     * Renders many entries newest-first, de-duplicated by sequence number,
     * capped at `max` lines.
     */
    fun describeAll(records: List<HistoryLogRecord>, max: Int = 30): List<String> =
        records
            .distinctBy { it.sequenceNumber }
            .sortedByDescending { it.sequenceNumber }
            .take(max.coerceAtLeast(0))
            .map { describe(it) }

    // ── full line (typed, detailed) ──────────────────────────────────────────────

    private fun buildLine(record: HistoryLogRecord, timestampMs: Long?): String {
        // Masked to 16 bits before the type lookup, so an id of 0x1_0023 is looked up and printed
        // as 0x0023.
        val id = record.eventTypeId and 0xFFFF
        val parsed = parseOrNull(record)
        // The parsed record's type wins, and the raw-id lookup is used only when the body could
        // not be decoded or parsed.
        val type = parsed?.eventType ?: MedtronicHistoryEventType.from(id)
        // Detail is empty when parsing failed or the event produced no text, and the " | "
        // separator below is then omitted.
        val detail = (parsed?.let { eventDetail(it.event) }).orEmpty()

        return buildString {
            append(timeLabel(record, timestampMs))
            append(" | #")
            append(record.sequenceNumber)
            append(" | ")
            append(hexId(id))
            append(' ')
            append(typeLabel(type))
            if (detail.isNotEmpty()) {
                append(" | ")
                append(detail)
            }
        }
    }

    // ── fallback (generic, always-human-readable) ────────────────────────────────

    /** Uses only the raw [HistoryLogRecord] fields and the timestamp. */
    private fun fallbackLine(record: HistoryLogRecord, timestampMs: Long?): String =
        "${timeLabel(record, timestampMs)} | #${record.sequenceNumber} | " +
            "${hexId(record.eventTypeId)} Nieznane zdarzenie"

    // ── parsing / decoding ──────────────────────────────────────────────────────

    /** Decodes + parses the raw body, returning null on any failure. */
    private fun parseOrNull(record: HistoryLogRecord): MedtronicHistoryRecord? = try {
        // The basic Base64 decoder throws IllegalArgumentException on malformed input, and that
        // exception is caught below like any parser failure.
        val body = Base64.getDecoder().decode(record.rawBytesB64)
        MedtronicHistoryParser.parseRecordBody(body)
    } catch (e: Exception) {
        null
    }

    // ── time rendering ──────────────────────────────────────────────────────────

    /**
     * Local time from a supplied timestamp (ms), falling back to the record's pump
     * epoch seconds.
     */
    private fun timeLabel(record: HistoryLogRecord, timestampMs: Long?): String =
        if (timestampMs != null && timestampMs > 0) {
            // A timestamp of zero or below counts as absent. Instant or zone conversion can throw
            // DateTimeException for extreme values, so that case also falls back to pump seconds.
            try {
                Instant.ofEpochMilli(timestampMs).atZone(ZoneId.systemDefault())
                    .format(LOCAL_TIME_FORMATTER)
            } catch (e: Exception) {
                timeLabel(record.pumpTimeSeconds)
            }
        } else {
            timeLabel(record.pumpTimeSeconds)
        }

    /**
     * Local time when [pumpTimeSeconds] is a plausible epoch (2000..2100),
     * otherwise a relative offset placeholder.
     */
    private fun timeLabel(pumpTimeSeconds: Long): String =
        if (pumpTimeSeconds >= PLAUSIBLE_MIN_EPOCH_SECONDS &&
            pumpTimeSeconds < PLAUSIBLE_MAX_EPOCH_SECONDS
        ) {
            try {
                Instant.ofEpochSecond(pumpTimeSeconds).atZone(ZoneId.systemDefault())
                    .format(LOCAL_TIME_FORMATTER)
            } catch (e: Exception) {
                offsetLabel(pumpTimeSeconds)
            }
        } else {
            offsetLabel(pumpTimeSeconds)
        }

    /**
     * Shows raw seconds with an explicit sign, for example 3600 gives "t+3600 s" and -5 gives "t-5
     * s".
     */
    private fun offsetLabel(seconds: Long): String =
        "t${if (seconds < 0) "-" else "+"}${abs(seconds)} s"

    /**
     * Used only for ReferenceTime events, and it falls back to bare epoch seconds when the zone
     * conversion fails.
     */
    private fun instantLabel(instant: Instant): String =
        try {
            instant.atZone(ZoneId.systemDefault()).format(LOCAL_TIME_FORMATTER)
        } catch (e: Exception) {
            instant.epochSecond.toString()
        }

    // ── per-event detail text ─────────────────────────────────────────────────────

    private fun eventDetail(event: MedtronicHistoryEvent): String = when (event) {

        is MedtronicHistoryEvent.BolusAmounts -> {
            // A non-finite part suppresses the detail entirely rather than printing "?" values.
            if (!event.fastIu.isFinite() || !event.extendedIu.isFinite()) {
                ""
            } else {
                val totalIu = event.fastIu + event.extendedIu
                // The split form is used only for a real extended part. For fast 1.5, extended 2.0
                // and 60 min it gives "3.50 U (natychmiast 1.50 U + przedłużony 2.00 U przez 60
                // min)", and otherwise only the total is printed.
                if (event.extendedIu > 0.0 && event.durationMin > 0) {
                    "${units(totalIu)} U (natychmiast ${units(event.fastIu)} U + przedłużony " +
                        "${units(event.extendedIu)} U przez ${event.durationMin} min)"
                } else {
                    "${units(totalIu)} U"
                }
            }
        }

        is MedtronicHistoryEvent.BolusProgrammedDetail -> {
            val kinds = buildList {
                if (event.isCorrection) add("korekta")
                if (event.isMeal) add("posiłek")
            }
            // Null here means either no activation type or one that activationLabel deliberately
            // hides, and the two cases are treated the same.
            val activation = event.activationType?.let { activationLabel(it) }
            when {
                // For example, a correction plus meal bolus with MANUAL activation gives "korekta
                // + posiłek (ręczny)". With neither flag set, only the activation text or nothing
                // is shown.
                kinds.isEmpty() -> activation.orEmpty()
                activation == null -> kinds.joinToString(" + ")
                else -> "${kinds.joinToString(" + ")} ($activation)"
            }
        }

        is MedtronicHistoryEvent.BolusDeliveredDetail ->
            event.activationType?.let { activationLabel(it) }.orEmpty()

        is MedtronicHistoryEvent.BasalRateChanged -> {
            // Only the two listed contexts add a suffix. For example, 0.85 to 1.2 under the
            // controller gives "0.850 → 1.200 U/h (automatyczna)".
            val reason = when (event.context) {
                HistoryBasalDeliveryContext.ARTIFICIAL_PANCREAS_CONTROLLER -> "automatyczna"
                HistoryBasalDeliveryContext.REMOTE_CONTROL -> "zdalna"
                else -> null
            }
            val change = "${rate(event.oldRateIuPerHour)} → ${rate(event.newRateIuPerHour)} U/h"
            if (reason != null) "$change ($reason)" else change
        }

        is MedtronicHistoryEvent.AutoBasalMicroBolus ->
            "${units(event.amountIu)} U"

        is MedtronicHistoryEvent.SgMeasurement -> sgValue(event.sgValueRaw)

        is MedtronicHistoryEvent.BgReading -> bgReading(event)

        is MedtronicHistoryEvent.InsulinDelivery -> {
            // The reason is printed as its raw value, without any mapping to text.
            val state = if (event.stopped) "wstrzymano" else "wznowiono"
            "$state, powód ${event.reason}"
        }

        is MedtronicHistoryEvent.Annunciation -> {
            // A cleared annunciation shows only its type. An active one also shows the raw status
            // value.
            if (event.cleared) {
                "typ ${hexId(event.annunciationType)} (wyczyszczony)"
            } else {
                "typ ${hexId(event.annunciationType)}, status ${event.statusRaw}"
            }
        }

        is MedtronicHistoryEvent.ReferenceTime ->
            event.time?.let { instantLabel(it) }.orEmpty()

        is MedtronicHistoryEvent.Unparsed -> ""
    }

    /**
     * Values in the parser's sentinel set are rejected first, then anything outside 20..500
     * inclusive. Both cases print "brak odczytu" rather than an empty detail.
     */
    private fun sgValue(rawMgDl: Int): String {
        val plausible = rawMgDl !in MedtronicHistoryParser.SG_SENTINELS &&
            rawMgDl in SG_MIN_MGDL..SG_MAX_MGDL
        return if (plausible) "$rawMgDl mg/dL" else "brak odczytu"
    }

    private fun bgReading(event: MedtronicHistoryEvent.BgReading): String {
        if (!event.mgDl.isFinite()) return ""
        val kind = if (event.calibration) "kalibracja" else "BG"
        // The rejection suffix applies only to calibrations, and a plain BG reading ignores its
        // accepted flag. For example, a calibration of 123.6 that was not accepted gives
        // "kalibracja 124 mg/dL, odrzucona".
        val rejected = if (event.calibration && !event.accepted) {
            ", odrzucona"
        } else {
            ""
        }
        return "$kind ${event.mgDl.roundToInt()} mg/dL$rejected"
    }

    // ── enum / label mapping ────────────────────────────────────────────────────

    private fun activationLabel(type: BolusActivationType): String? = when (type) {
        BolusActivationType.MANUAL -> "ręczny"
        BolusActivationType.RECOMMENDED -> "z rekomendacji"
        BolusActivationType.MANUALLY_CHANGED_RECOMMENDED -> "zmieniony ręcznie"
        BolusActivationType.COMMANDED -> "automatyczny"
        // Returning null makes callers drop the activation text instead of printing a placeholder.
        BolusActivationType.UNDETERMINED, BolusActivationType.UNKNOWN -> null
    }

    /** Human-readable base name; UNDEFINED maps to "Nieznane zdarzenie". */
    private fun typeLabel(type: MedtronicHistoryEventType): String = when (type) {
        // Because this when is an exhaustive expression over the enum, adding a new event type
        // will not compile until it gets a label here.
        MedtronicHistoryEventType.REFERENCE_TIME -> "Czas referencyjny"
        MedtronicHistoryEventType.BOLUS_PROGRAMMED_P1 -> "Bolus zaprogramowany (kwoty)"
        MedtronicHistoryEventType.BOLUS_PROGRAMMED_P2 -> "Bolus zaprogramowany (szczegóły)"
        MedtronicHistoryEventType.BOLUS_DELIVERED_P1 -> "Bolus dostarczony (kwoty)"
        MedtronicHistoryEventType.BOLUS_DELIVERED_P2 -> "Bolus dostarczony (szczegóły)"
        MedtronicHistoryEventType.DELIVERED_BASAL_RATE_CHANGED -> "Zmiana bazy"
        MedtronicHistoryEventType.MAX_BOLUS_AMOUNT_CHANGED -> "Zmiana limitu bolusa"
        MedtronicHistoryEventType.AUTO_BASAL_DELIVERY -> "Automatyczna baza (mikrobolus)"
        MedtronicHistoryEventType.CL1_TRANSITION -> "Zmiana trybu pracy zamkniętej pętli"
        MedtronicHistoryEventType.THERAPY_CONTEXT -> "Kontekst terapii"
        MedtronicHistoryEventType.MEAL -> "Posiłek"
        MedtronicHistoryEventType.BG_READING -> "Pomiar glukozy z krwi"
        MedtronicHistoryEventType.CALIBRATION_COMPLETE -> "Kalibracja zakończona"
        MedtronicHistoryEventType.CALIBRATION_REJECTED -> "Kalibracja odrzucona"
        MedtronicHistoryEventType.INSULIN_DELIVERY_STOPPED -> "Wstrzymanie podawania insuliny"
        MedtronicHistoryEventType.INSULIN_DELIVERY_RESTARTED -> "Wznowienie podawania insuliny"
        MedtronicHistoryEventType.SG_MEASUREMENT -> "Pomiar glukozy z sensora"
        MedtronicHistoryEventType.CGM_ANALYTICS_DATA_BACKFILL -> "Uzupełnienie danych CGM"
        MedtronicHistoryEventType.NGP_REFERENCE_TIME -> "Czas odniesienia NGP"
        MedtronicHistoryEventType.ANNUNCIATION_CLEARED -> "Alarm rozwiązany"
        MedtronicHistoryEventType.ANNUNCIATION_CONSOLIDATED -> "Alarm lub ostrzeżenie"
        MedtronicHistoryEventType.MAX_AUTO_BASAL_RATE_CHANGED -> "Zmiana limitu auto-bazy"
        MedtronicHistoryEventType.UNDEFINED -> "Nieznane zdarzenie"
    }

    // ── formatting helpers ──────────────────────────────────────────────────────

    private fun units(value: Double): String =
        if (value.isFinite()) String.format("%.2f", value) else "?"

    /**
     * Rates keep three decimals while amounts in units keep two. Both are formatted with the
     * default locale, so the decimal separator follows the device settings.
     */
    private fun rate(value: Double): String =
        if (value.isFinite()) String.format("%.3f", value) else "?"

    /**
     * Masking makes negative or wide ids print as exactly four hex digits, for example -1 becomes
     * "0xFFFF".
     */
    private fun hexId(id: Int): String = "0x%04X".format(id and 0xFFFF)
}

// ── constants ─────────────────────────────────────────────────────────────────

// Local time of an entry: day.month hours:minutes.
private val LOCAL_TIME_FORMATTER = DateTimeFormatter.ofPattern("dd.MM HH:mm")

// Time-rendering plausibility window: 2000-01-01T00:00:00Z .. 2100-01-01T00:00:00Z
private const val PLAUSIBLE_MIN_EPOCH_SECONDS = 946_684_800L
/**
 * Both bounds are read only by the pump-seconds timeLabel, which tests min with >= and max with <.
 */
private const val PLAUSIBLE_MAX_EPOCH_SECONDS = 4_102_444_801L

// Plausible SG range (mg/dL)
private const val SG_MIN_MGDL = 20
/**
 * The range check in sgValue treats both limits as inclusive.
 */
private const val SG_MAX_MGDL = 500
