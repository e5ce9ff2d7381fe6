/*
 * Writes and reads a checksummed CSV backup of readings, events, app alerts, pump history and
 * annotations, and also reads older files that hold only readings or only events. Encoder writes a
 * header line, a 'backup' row with the version and creation time, one line per row, and an 'end'
 * footer with the row count and a SHA-256 over every line before the footer. read detects the
 * format from the header and passes each decoded row to a callback. For versioned files it
 * recomputes the same hash over the re-serialized cells, so the hash depends on cell values and
 * not on how the raw text was quoted. CsvReader supplies records to read one at a time.
 */
package pl.elbenex.mglycemia

import java.security.MessageDigest

import pl.elbenex.mglycemia.core.domain.model.HistoryLogRecord

/**
 * CSV backup format version 2 (fixed column set), plus a backward-compat
 * reader of legacy separate readings/events CSV.
 */
object BackupCsv {

  /**
   * Exact header of a version 2 backup, in order; read rejects versioned files whose header
   * differs, and fields lays out every written row in this order, so adding or reordering a name
   * changes the format.
   */
  private val columns = listOf(
    "record_type", "timestamp_iso", "epoch_ms", "glucose_mgdl", "glucose_mmol", "trend",
    "roc_mgdl_min", "iob_u", "basal_u_h", "basal_automated", "reservoir_u",
    "battery_pct", "battery_charging", "sequence", "type_id", "text",
    "source_id", "pump_time_seconds", "raw_bytes_b64",
    "record_id", "format_version", "created_ms", "row_count", "sha256",
  )

  /**
   * Returns version 2 when format_version is a column and 1 otherwise, plus the creation time and
   * checksum (set only for versioned files) and the count of skipped rows. Three header shapes are
   * accepted: the exact version 2 columns; a header with record_type but no format_version, whose
   * typed rows have no checksum; or a header without record_type, whose every row is read as a
   * reading or as an event.
   */
  fun read(reader: java.io.Reader, consume: (BackupRow) -> Unit = {}): BackupCsvInfo {
    val csv = CsvReader(reader)
    val header = csv.next() ?: throw java.io.IOException("Empty CSV")
    val names = header.map { it.trim().lowercase(java.util.Locale.US) }
    // Without this check, position would silently keep only the last index of a repeated name.
    if (names.distinct().size != names.size) throw java.io.IOException("Duplicate CSV columns")
    val position = names.withIndex().associate { it.value to it.index }
    val legacy = when {
      "record_type" in position -> null
      "glucose_mgdl" in position && "epoch_ms" in position -> "reading"
      "sequence" in position && "type_id" in position && "epoch_ms" in position -> "event"
      else -> throw java.io.IOException("Unrecognized CSV header")
    }
    val versioned = "format_version" in position
    val digest = MessageDigest.getInstance("SHA-256")
    if (versioned) {
      if (names != columns) throw java.io.IOException("Unsupported backup columns")
      // Hashes the header in re-serialized form, matching what Encoder hashed when it wrote the
      // header line.
      digest.update(csvLine(names).toByteArray(Charsets.UTF_8))
    }
    // A missing column and a short row both give an empty string; the optional parsers turn that
    // into null, while long and int throw NumberFormatException.
    fun field(values: List<String>, name: String): String = position[name]?.let(values::getOrNull).orEmpty()
    fun text(values: List<String>, name: String): String = field(values, name)
    fun number(values: List<String>, name: String): String = text(values, name).trim()
    fun long(values: List<String>, name: String) = number(values, name).toLong()
    fun int(values: List<String>, name: String) = number(values, name).toInt()
    fun optionalInt(values: List<String>, name: String) = number(values, name).takeIf { it.isNotEmpty() }?.toInt()
    fun optionalLong(values: List<String>, name: String) = number(values, name).takeIf { it.isNotEmpty() }?.toLong()
    // NaN and infinities fail the require, so they count as invalid rows, just like parse
    // failures.
    fun optionalDouble(values: List<String>, name: String) =
      number(values, name).takeIf { it.isNotEmpty() }?.toDouble()?.also { require(it.isFinite()) }
    fun optionalFloat(values: List<String>, name: String) =
      number(values, name).takeIf { it.isNotEmpty() }?.toFloat()?.also { require(it.isFinite()) }
    // Case-insensitive; an empty cell gives null and any value outside the listed ones throws.
    fun optionalBoolean(values: List<String>, name: String) = when (number(values, name).lowercase(java.util.Locale.US)) {
      "" -> null
      "1", "true", "yes" -> true
      "0", "false" -> false
      else -> throw IllegalArgumentException("Invalid boolean")
    }
    // Blank ids become null, which fails in versioned files, so every reading, alert and
    // annotation there must carry record_id.
    fun id(values: List<String>): String? = text(values, "record_id").ifBlank { null }
      .also { if (versioned) require(it != null) }

    // rows counts data rows after the backup row, skipped ones included, and is what the footer's
    // row_count must equal.
    var rows = 0L
    var skipped = 0
    var createdMs: Long? = null
    var checksum: String? = null
    var ended = false
    var started = false
    while (true) {
      val values = csv.next() ?: break
      // An empty line arrives from CsvReader as one empty cell; such lines are ignored and not
      // hashed.
      if (values.all(String::isBlank)) continue
      if (ended) throw java.io.IOException("Data after backup footer")
      val type = legacy ?: field(values, "record_type").trim().lowercase(java.util.Locale.US)
      // Every versioned row, including the backup and end rows, must have exactly the 24 header
      // cells.
      if (versioned && values.size != columns.size) throw java.io.IOException("Truncated backup row")
      // The first non-blank row of a versioned file must be the backup row with format_version 2;
      // it is hashed but not counted in rows.
      if (versioned && !started) {
        started = if (type == "backup" && field(values, "format_version") == "2") true else
          throw java.io.IOException("Unsupported backup version")
        createdMs = field(values, "created_ms").toLongOrNull() ?: throw java.io.IOException("Invalid backup date")
        digest.update(csvLine(values).toByteArray(Charsets.UTF_8))
        continue
      }
      if (versioned && type == "end") {
        // hex() completes the digest, so it is taken only here; the footer line is never hashed,
        // mirroring Encoder.finish.
        checksum = digest.hex()
        // Example: header, backup row and three data rows need row_count 3 and a sha256 over
        // exactly those five lines.
        if (field(values, "row_count").toLongOrNull() != rows || field(values, "sha256") != checksum) {
          throw java.io.IOException("Incomplete or modified backup")
        }
        ended = true
        continue
      }
      val row = try {
        when (type) {
          "reading" -> BackupRow.Reading(
            id(values),
            ReadingRow(
              long(values, "epoch_ms"), optionalInt(values, "glucose_mgdl"),
              text(values, "trend").takeIf(String::isNotEmpty),
              optionalDouble(values, "roc_mgdl_min"), optionalFloat(values, "iob_u"),
              optionalFloat(values, "basal_u_h"), optionalBoolean(values, "basal_automated"),
              optionalFloat(values, "reservoir_u"), optionalInt(values, "battery_pct"),
              optionalBoolean(values, "battery_charging"),
              text(values, "text") == "sensor_limit" || optionalBoolean(values, "sensor_limit") == true
            )
          )
          "event" -> BackupRow.Event(EventRow(int(values, "sequence"), optionalLong(values, "epoch_ms"),
            optionalInt(values, "type_id") ?: 0, text(values, "text")))
          "app_alert" -> BackupRow.Alert(
            AppAlertRow(requireNotNull(id(values)), long(values, "epoch_ms"),
              int(values, "glucose_mgdl"), text(values, "text"))
          )
          "history" -> BackupRow.History(
            StoredHistoryRecord(
              text(values, "source_id").also { require(it.isNotBlank()) },
              HistoryLogRecord(
                int(values, "sequence"), text(values, "raw_bytes_b64"),
                int(values, "type_id"), long(values, "pump_time_seconds"),
              ),
            ),
          )
          "annotation" -> {
            // Annotations keep their kind in the trend column and their note in text; a missing or
            // non-numeric id becomes 0 and a missing created_ms falls back to epoch_ms.
            val kind = text(values, "trend").also { require(it.isNotBlank()) { "Annotation without kind" } }
            BackupRow.Annotation(AnnotationRow(
              id(values)?.toLongOrNull() ?: 0L, long(values, "epoch_ms"),
              kind,
              text(values, "text").takeIf { it.isNotEmpty() },
              optionalLong(values, "created_ms") ?: long(values, "epoch_ms"),
            ))
          }
          else -> throw IllegalArgumentException("Unknown record type")
        }
      } catch (e: IllegalArgumentException) {
        // NumberFormatException and require failures land here; a versioned file fails as a whole
        // and reports the 1-based row number, while other files only count the row as skipped.
        if (versioned) throw java.io.IOException("Invalid backup row ${rows + 1}", e)
        skipped += 1
        null
      }
      if (row != null) consume(row)
      // The row is hashed after consume, so an exception from the callback stops the read before
      // the footer check.
      if (versioned) digest.update(csvLine(values).toByteArray(Charsets.UTF_8))
      rows += 1
    }
    // A versioned file that ends before its backup row or its end row fails here.
    if (versioned && (!started || !ended)) throw java.io.IOException("Missing backup footer")
    return BackupCsvInfo(if (versioned) 2 else 1, createdMs, checksum, skipped)
  }

  /**
   * Builds a full row in column order from name/value pairs; unnamed columns stay empty and a
   * repeated name keeps its last value.
   */
  private fun fields(vararg values: Pair<String, String>): List<String> {
    val map = values.toMap()
    return columns.map { map[it].orEmpty() }
  }

  /**
   * Inverse of optionalBoolean: null is written as an empty cell.
   */
  private fun flag(value: Boolean?) = when (value) { true -> "1"; false -> "0"; null -> "" }
  private fun iso(ms: Long) = java.time.Instant.ofEpochMilli(ms).toString()

  /**
   * Quotes a cell only if it contains a comma, quote, CR or LF and doubles inner quotes, so a"b
   * becomes "a""b"; each line ends with one LF. Both writing and hash checking use this, so
   * changing it changes the checksums computed for existing backups.
   */
  private fun csvLine(values: List<String>): String {
    fun cell(value: String) = if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' })
      "\"${value.replace("\"", "\"\"")}\"" else value
    return values.joinToString(",") { cell(it) } + "\n"
  }

  /**
   * Lowercase two-digit hex per byte; masking with 0xff makes a byte of -1 print as ff instead of
   * sign-extending. Calling digest() also resets the MessageDigest.
   */
  private fun MessageDigest.hex() = digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }

  const val ANNOTATION_COLUMN = "annotation"
  /** Text marker for rows outside the calibrated sensor range. */
  const val SENSOR_LIMIT_TEXT = "sensor_limit"
  /** Explicit boolean marker column. */
  const val SENSOR_LIMIT_COLUMN = "sensor_limit"

  /**
   * The constructor already writes the header and backup row; call write for each row and then
   * finish once, since both fail with IllegalStateException after finishing. The writer is flushed
   * but not closed.
   */
  class Encoder(private val writer: java.io.Writer, createdMs: Long) {
    private val digest = MessageDigest.getInstance("SHA-256")
    private var rows = 0L
    private var finished = false
    init {
      line(columns)
      line(fields(
        "record_type" to "backup", "format_version" to "2",
        "created_ms" to createdMs.toString(),
      ))
    }

    fun write(row: BackupRow) {
      check(!finished)
      // glucose_mmol is derived from mg/dL, e.g. 100 / 18.0156 gives 5.55, formatted with
      // Locale.US so the decimal separator is a dot; outOfRange is stored as the sensor_limit
      // text.
      val values = when (row) {
        is BackupRow.Reading -> fields(
          "record_type" to "reading",
          "record_id" to row.id.orEmpty(),
          "timestamp_iso" to iso(row.value.tsMs),
          "epoch_ms" to row.value.tsMs.toString(),
          "glucose_mgdl" to row.value.glucoseMgDl?.toString().orEmpty(),
          "glucose_mmol" to row.value.glucoseMgDl?.let { "%.2f".format(java.util.Locale.US, it / 18.0156) }.orEmpty(),
          "trend" to row.value.trend.orEmpty(),
          "roc_mgdl_min" to row.value.roc?.toString().orEmpty(),
          "iob_u" to row.value.iob?.toString().orEmpty(),
          "basal_u_h" to row.value.basal?.toString().orEmpty(),
          "basal_automated" to flag(row.value.basalAuto),
          "reservoir_u" to row.value.reservoir?.toString().orEmpty(),
          "battery_pct" to row.value.battery?.toString().orEmpty(),
          "battery_charging" to flag(row.value.batteryCharging),
          "text" to if (row.value.outOfRange) SENSOR_LIMIT_TEXT else "",
        )
        is BackupRow.Event -> fields(
          "record_type" to "event",
          "timestamp_iso" to row.value.tsMs?.let(::iso).orEmpty(),
          "epoch_ms" to row.value.tsMs?.toString().orEmpty(),
          "sequence" to row.value.seq.toString(),
          "type_id" to row.value.typeId.toString(),
          "text" to row.value.text,
        )
        is BackupRow.History -> fields(
          "record_type" to "history", "source_id" to row.value.sourceId,
          "sequence" to row.value.record.sequenceNumber.toString(),
          "type_id" to row.value.record.eventTypeId.toString(),
          "pump_time_seconds" to row.value.record.pumpTimeSeconds.toString(),
          "raw_bytes_b64" to row.value.record.rawBytesB64,
        )
        is BackupRow.Alert -> fields(
          "record_type" to "app_alert",
          "record_id" to row.value.id,
          "timestamp_iso" to iso(row.value.timestampMs),
          "epoch_ms" to row.value.timestampMs.toString(),
          "glucose_mgdl" to row.value.glucoseMgDl.toString(),
          "text" to row.value.text,
        )
        is BackupRow.Annotation -> fields(
          "record_type" to "annotation",
          "record_id" to row.value.id.toString(),
          "timestamp_iso" to iso(row.value.tsMs),
          "epoch_ms" to row.value.tsMs.toString(),
          "trend" to row.value.kind,
          "text" to row.value.note.orEmpty(),
          "created_ms" to row.value.createdAtMs.toString(),
        )
      }
      line(values)
      rows += 1
    }

    fun finish() {
      check(!finished)
      finished = true
      // The footer is written directly instead of through line, so it stays out of the hash, as
      // read expects.
      writer.write(csvLine(fields(
        "record_type" to "end", "row_count" to rows.toString(), "sha256" to digest.hex(),
      )))
      writer.flush()
    }

    private fun line(values: List<String>) {
      val text = csvLine(values)
      digest.update(text.toByteArray(Charsets.UTF_8))
      writer.write(text)
    }
  }

  /** Minimal RFC-4180 record reader without unbounded memory growth. */
  private class CsvReader(reader: java.io.Reader) {
    /**
     * The one-character pushback lets the parser peek after a quote or a CR; a leading U+FEFF byte
     * order mark is dropped.
     */
    private val input = java.io.PushbackReader((reader as? java.io.BufferedReader)
      ?: java.io.BufferedReader(reader, 8192), 1).apply {
      val first = read()
      if (first != -1 && first != 0xfeff) unread(first)
    }
    /**
     * Returns one record's cells, or null at end of input when the record has no characters. CR,
     * LF and CRLF each end a record, but inside quotes they are kept as cell text.
     */
    fun next(): List<String>? {
      val values = ArrayList<String>()
      val field = StringBuilder()
      var quoted = false
      var quoteClosed = false
      var sawField = false
      while (true) {
        val code = input.read()
        if (code == -1) {
          if (quoted) throw java.io.IOException("Unclosed CSV quote")
          if (!sawField) return null
          values += field.toString(); return values
        }
        val c = code.toChar()
        when {
          quoted -> {
            // Inside quotes a doubled quote is a literal quote; a quote followed by anything else
            // closes the field and the next character is pushed back.
            if (c == '"') {
              val next = input.read()
              if (next == '"'.code) field.append('"') else {
                quoted = false
                quoteClosed = true
                if (next != -1) input.unread(next)
              }
            } else field.append(c)
          }
          c == '\n' || c == '\r' -> {
            if (c == '\r') {
              val next = input.read()
              if (next != -1 && next != '\n'.code) input.unread(next)
            }
            values += field.toString(); return values
          }
          c == '"' -> {
            // A quote may only open a field, so a"b or a second opening quote throws.
            if (field.isNotEmpty() || quoteClosed) throw java.io.IOException("Unexpected CSV quote")
            quoted = true
          }
          c == ',' -> {
            values += field.toString(); field.setLength(0)
            quoteClosed = false
          }
          // After a closing quote only a comma or a line end may follow, so "a"b is rejected.
          quoteClosed -> throw java.io.IOException("Data after CSV quote")
          else -> field.append(c)
        }
        // Bounds memory per record: it throws once a cell exceeds 4,194,304 characters or more
        // than 128 cells have been closed by commas.
        if (field.length > 4_194_304 || values.size > 128) throw java.io.IOException("Oversized CSV record")
        // Marks that the record has content, so end of input returns the partial record instead of
        // null.
        sawField = true
      }
    }
  }
}
