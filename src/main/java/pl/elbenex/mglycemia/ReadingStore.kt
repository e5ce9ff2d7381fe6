/*
 * Keeps a phone-side SQLite record of glucose readings, pump events, verbatim pump history records
 * with derived event times, app alerts, annotations and a capped set of guardian_readings rows. It
 * turns that data into chart series, window statistics, CSV exports and a backup that can be
 * imported again. History writes pass through insertHistoryRow, then syncHistoryCursorLocked, then
 * resolveHistoryTimesLocked inside one transaction, and a version counter is bumped afterwards so
 * readers can notice the change. Sequence numbers are unsigned 32-bit values kept in a signed
 * column, so every query that orders or ranges them either masks with 4294967295 or reads the
 * non-negative and negative halves separately. A SharedPreferences file holds the active history
 * source ID and a one-time resolution flag; it sits outside every database transaction.
 */
package pl.elbenex.mglycemia

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

import pl.elbenex.mglycemia.core.domain.model.HistoryLogRecord

/**
 * SQLite store for glucose readings, pump events, raw pump history records, app alerts,
 * annotations and Guardian readings, with CSV export and backup export/import.
 */
class ReadingStore(context: Context, databaseName: String = DB_NAME) : SQLiteOpenHelper(
    context.applicationContext, databaseName, null, DB_VERSION
) {

    /** Counter bumped after stored history changes. */
    private val _historyVersion = java.util.concurrent.atomic.AtomicLong()
    /**
     * Read without locking. The value only grows, so a caller that sees a different value than on
     * its last read knows history was written or imported in between.
     */
    fun historyVersion(): Long = _historyVersion.get()

    /**
     * Every instance shares this file whatever its databaseName. Writes made with apply() are
     * asynchronous and are never rolled back together with a database transaction.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("reading_store_meta", Context.MODE_PRIVATE)

    /**
     * A missing or blank stored value falls back to DEFAULT_HISTORY_SOURCE_ID, so the base ID
     * stays active until rotateHistorySourceId has run once.
     */
    val activeHistorySourceId: String get() =
        prefs.getString(KEY_ACTIVE_HISTORY_SOURCE, null)?.takeIf { it.isNotBlank() }
            ?: DEFAULT_HISTORY_SOURCE_ID

    /**
     * Picks the first `medtronic_N` source ID (N = 1, 2, ...) not yet used by any history record or
     * cursor and makes it the active history source.
     */
    fun rotateHistorySourceId(): String {
        // IDs are collected from both tables, so an ID that only ever received a cursor row still
        // counts as taken.
        val existing = LinkedHashSet<String>()
        readableDatabase.rawQuery(
            "SELECT DISTINCT source_id FROM history_records", null
        ).use { cursor -> while (cursor.moveToNext()) existing += cursor.getString(0) }
        readableDatabase.rawQuery(
            "SELECT DISTINCT source_id FROM history_cursors", null
        ).use { cursor -> while (cursor.moveToNext()) existing += cursor.getString(0) }
        // Example: if the base ID and the base ID with suffixes _1 and _2 all exist, the loop
        // stops at generation 3 and returns the _3 form. Nothing is deleted; older sources keep
        // their rows and cursors.
        var generation = 1
        var next = "${DEFAULT_HISTORY_SOURCE_ID}_$generation"
        while (next in existing) {
            generation++
            next = "${DEFAULT_HISTORY_SOURCE_ID}_$generation"
        }
        // Because the write uses apply(), activeHistorySourceId sees the new value at once in this
        // process, while the disk write completes later.
        prefs.edit().putString(KEY_ACTIVE_HISTORY_SOURCE, next).apply()
        return next
    }

    /**
     * SQLiteOpenHelper runs this on every open, before onCreate or onUpgrade, so write-ahead
     * logging is requested for new and existing files alike.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        // WAL is optional; a failure to enable it is ignored.
        try { db.enableWriteAheadLogging() } catch (_: Exception) {}
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The table is created without backup_id and out_of_range. addHistorySchema and
        // addSensorLimitFlag add those columns below, so a fresh database ends up with the same
        // columns as an upgraded one.
        db.execSQL(
            "CREATE TABLE readings (\n" +
            "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  ts_ms INTEGER NOT NULL,\n" +
            "  glucose INTEGER,\n" +
            "  trend TEXT,\n" +
            "  roc REAL,\n" +
            "  iob REAL,\n" +
            "  basal REAL,\n" +
            "  basal_auto INTEGER,\n" +
            "  reservoir REAL,\n" +
            "  battery INTEGER,\n" +
            "  battery_charging INTEGER\n" +
            ")"
        )
        // This ts_ms index serves every window query and the newest-reading lookups, which all
        // filter or order by ts_ms.
        db.execSQL("CREATE INDEX idx_readings_ts ON readings(ts_ms)")
        db.execSQL(
            "CREATE TABLE events (\n" +
            "  seq INTEGER PRIMARY KEY,\n" +
            "  ts_ms INTEGER,\n" +
            "  type_id INTEGER,\n" +
            "  text TEXT\n" +
            ")"
        )
        db.execSQL("CREATE INDEX idx_events_ts ON events(ts_ms)")
        // The order matters. addHistorySchema alters readings and creates history_records, and
        // addEventTimeSchema then alters history_records; reordering these calls fails on a
        // missing table or column.
        addHistorySchema(db)
        addHistoryCursorSchema(db)
        addEventTimeSchema(db)
        addSensorLimitFlag(db)
        addAnnotationSchema(db)
        addGuardianReadingsSchema(db)
    }

    /**
     * Each block replays the steps of one version bump, so a version-1 file runs all of them in
     * order. Apart from history_cursors, the steps use plain CREATE and ALTER statements, which
     * fail if the object already exists.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) addHistorySchema(db)
        if (oldVersion < 3) addHistoryCursorSchema(db)
        if (oldVersion < 4) {
            addEventTimeSchema(db)
            // Only upgraded files rebuild the events table; onCreate already gives new databases
            // the final events layout.
            allowUnresolvedEventTimes(db)
            addSensorLimitFlag(db)
        }
        if (oldVersion < 5) {
            addAnnotationSchema(db)
            addGuardianReadingsSchema(db)
        }
    }

    /**
     * NOT NULL DEFAULT 0 gives every existing reading out_of_range = 0. readingFromCursor reads
     * this column with getInt and no null check.
     */
    private fun addSensorLimitFlag(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE readings ADD COLUMN out_of_range INTEGER NOT NULL DEFAULT 0")
    }

    private fun addAnnotationSchema(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE annotations (\n" +
            "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  ts_ms INTEGER NOT NULL,\n" +
            "  kind TEXT NOT NULL,\n" +
            "  note TEXT,\n" +
            "  created_at INTEGER NOT NULL\n" +
            ")"
        )
        // The unique index allows one annotation per timestamp. insertAnnotationRow relies on it
        // to replace an annotation rather than add a second one.
        db.execSQL("CREATE UNIQUE INDEX idx_annotations_ts ON annotations(ts_ms)")
    }

    private fun addGuardianReadingsSchema(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE guardian_readings (\n" +
            "  id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "  ts_ms INTEGER NOT NULL,\n" +
            "  glucose INTEGER NOT NULL,\n" +
            "  trend TEXT,\n" +
            "  roc REAL,\n" +
            "  source_family_id TEXT NOT NULL\n" +
            ")"
        )
        // No column here is unique, so identical readings are all stored until the trim in
        // insertGuardianReading removes them.
        db.execSQL("CREATE INDEX idx_guardian_readings_ts ON guardian_readings(ts_ms)")
    }

    private fun addEventTimeSchema(db: SQLiteDatabase) {
        // The column is nullable, so new records start without a time until
        // resolveHistoryTimesLocked fills it. The composite index matches queryInsulinEvents,
        // which filters by type_id and an event_time_ms range.
        db.execSQL("ALTER TABLE history_records ADD COLUMN event_time_ms INTEGER")
        db.execSQL("CREATE INDEX idx_history_type_time ON history_records(type_id, event_time_ms)")
    }

    private fun allowUnresolvedEventTimes(db: SQLiteDatabase) {
        // The events rows are copied into a table with the same columns, the old table is dropped
        // and the copy is renamed. DROP TABLE also removes idx_events_ts, which is why the index
        // is created again at the end.
        db.execSQL("CREATE TABLE events_v4 (seq INTEGER PRIMARY KEY, ts_ms INTEGER, type_id INTEGER, text TEXT)")
        db.execSQL("INSERT INTO events_v4 (seq, ts_ms, type_id, text) SELECT seq, ts_ms, type_id, text FROM events")
        db.execSQL("DROP TABLE events")
        db.execSQL("ALTER TABLE events_v4 RENAME TO events")
        db.execSQL("CREATE INDEX idx_events_ts ON events(ts_ms)")
    }

    private fun addHistorySchema(db: SQLiteDatabase) {
        // The column is added as nullable because existing rows have no value yet. The UPDATE then
        // fills it before the unique index is built, so every older reading has an ID that backups
        // can carry.
        db.execSQL("ALTER TABLE readings ADD COLUMN backup_id TEXT")
        // lower(hex(randomblob(16))) gives 32 lowercase hex characters. Rows inserted later get
        // UUID strings instead; both forms are only ever compared for equality.
        db.execSQL("UPDATE readings SET backup_id = lower(hex(randomblob(16))) WHERE backup_id IS NULL")
        db.execSQL("CREATE UNIQUE INDEX idx_readings_backup_id ON readings(backup_id)")
        // The primary key (source_id, seq) is the identity that insertHistoryRow checks. seq holds
        // the unsigned pump sequence as the bit pattern of a signed Int.
        db.execSQL(
            "CREATE TABLE history_records (\n" +
            "  source_id TEXT NOT NULL,\n" +
            "  seq INTEGER NOT NULL,\n" +
            "  type_id INTEGER NOT NULL,\n" +
            "  pump_time_seconds INTEGER NOT NULL,\n" +
            "  raw_bytes_b64 TEXT NOT NULL,\n" +
            "  PRIMARY KEY(source_id, seq)\n" +
            ")"
        )
        db.execSQL(
            "CREATE TABLE app_alerts (\n" +
            "  id TEXT PRIMARY KEY NOT NULL,\n" +
            "  ts_ms INTEGER NOT NULL,\n" +
            "  glucose INTEGER NOT NULL,\n" +
            "  text TEXT NOT NULL\n" +
            ")"
        )
        db.execSQL("CREATE INDEX idx_app_alerts_ts ON app_alerts(ts_ms)")
    }

    private fun addHistoryCursorSchema(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS history_cursors (\n" +
            "  source_id TEXT PRIMARY KEY NOT NULL,\n" +
            "  last_seq INTEGER NOT NULL,\n" +
            "  updated_ms INTEGER NOT NULL\n" +
            ")"
        )
    }

    /** Inserts verbatim pump records and advances their stable source cursor in ONE transaction. */
    fun insertHistoryRecords(sourceId: String, records: List<HistoryLogRecord>): List<TimedHistoryRecord> {
        // A blank ID throws IllegalArgumentException before anything is written. An empty list
        // returns without opening the database.
        require(sourceId.isNotBlank()) { "A stable pump/log source ID is required" }
        if (records.isEmpty()) return emptyList()
        val db = writableDatabase
        db.beginTransaction()
        val timed: List<TimedHistoryRecord>
        try {
            // An identical record sent again is ignored. A record that has the same source and seq
            // as a stored one but a different type, time or byte payload throws
            // ConflictingHistoryIdentityException, which rolls back the whole batch, cursor update
            // included.
            for (record in records) insertHistoryRow(db, StoredHistoryRecord(sourceId, record))
            syncHistoryCursorLocked(db, sourceId, records.map { it.sequenceNumber }, System.currentTimeMillis())
            // The bounds use unsigned values, so a batch holding seq 2147483647 and -2147483648
            // gets the range 2147483647 to 2147483648 rather than a reversed one.
            val range = records.map { HistoryTimeline.unsignedSequence(it.sequenceNumber) }
            // keepRange = true makes the result include the batch's own span. For example, records
            // 10, 11 and 12 are resolved from 10 through 12, with stored row 9 as the baseline.
            timed = resolveHistoryTimesLocked(db, sourceId, range.min(), range.max(), keepRange = true)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // This bump runs only after a commit. An exception inside the try propagates through the
        // finally block and skips it.
        _historyVersion.incrementAndGet()
        return timed
    }

    /** Resolved event time per seq of the active history source; null where none is resolved yet. */
    fun historyTimestamps(): Map<Int, Long?> = readableDatabase.rawQuery(
        "SELECT seq, event_time_ms FROM history_records WHERE source_id = ?",
        arrayOf(activeHistorySourceId)
    ).use { cursor ->
        buildMap {
            while (cursor.moveToNext()) put(cursor.getInt(0), if (cursor.isNull(1)) null else cursor.getLong(1))
        }
    }

    /** Resolves event times of all stored history records once; returns false if already done. */
    fun resolveStoredHistoryTimesOnce(): Boolean {
        // The flag is set only after the commit. A call that throws leaves it unset, so the next
        // call starts the whole pass again.
        if (prefs.getBoolean(KEY_HISTORY_TIMES_V4, false)) return false
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Each source is resolved from sequence 0 up to its highest unsigned sequence. Only
            // rows whose event_time_ms is still NULL are updated.
            for (sourceId in historySourcesLocked(db)) resolveWholeSourceLocked(db, sourceId)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        _historyVersion.incrementAndGet()
        prefs.edit().putBoolean(KEY_HISTORY_TIMES_V4, true).apply()
        return true
    }

    /** History rows whose stored event time differs from the matching event's timestamp. */
    fun historyRowsWithStaleEvents(sourceId: String): List<TimedHistoryRecord> = readableDatabase.rawQuery(
        "SELECT h.seq, h.type_id, h.pump_time_seconds, h.raw_bytes_b64, h.event_time_ms " +
            "FROM history_records h JOIN events e ON e.seq = h.seq " +
            "WHERE h.source_id = ? AND e.ts_ms IS NOT h.event_time_ms",
        arrayOf(sourceId)
    ).use { cursor ->
        buildList {
            // IS NOT treats NULL as a value: a row with event time 5 and an event ts_ms of NULL is
            // returned, but a row where both are NULL is not. The HistoryLogRecord arguments are
            // seq, raw bytes, type and pump time, taken from columns 0, 3, 1 and 2.
            while (cursor.moveToNext()) add(TimedHistoryRecord(
                sourceId,
                HistoryLogRecord(cursor.getInt(0), cursor.getString(3), cursor.getInt(1), cursor.getLong(2)),
                if (cursor.isNull(4)) null else cursor.getLong(4)
            ))
        }
    }

    /**
     * Sources are listed from history_records only, so a source that has a cursor but no rows is
     * never resolved.
     */
    private fun historySourcesLocked(db: SQLiteDatabase): List<String> = db.rawQuery(
        "SELECT DISTINCT source_id FROM history_records", null
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }

    /**
     * A source with no rows gets null from tableMaxLocked and is skipped. Otherwise its whole span
     * is resolved with keepRange = false, and the returned list is discarded.
     */
    private fun resolveWholeSourceLocked(db: SQLiteDatabase, sourceId: String) {
        tableMaxLocked(db, sourceId)?.let { latest ->
            resolveHistoryTimesLocked(
                db, sourceId, 0L, HistoryTimeline.unsignedSequence(latest), keepRange = false
            )
        }
    }

    private fun resolveHistoryTimesLocked(
        db: SQLiteDatabase,
        sourceId: String,
        fromSeq: Long,
        throughSeq: Long,
        keepRange: Boolean
    ): List<TimedHistoryRecord> {
        // Sequence 0 has no predecessor, so resolution starts without a baseline. For any other
        // start, the stored row at fromSeq - 1, if there is one, seeds the timeline.
        val baseline = if (fromSeq == 0L) null else storedRowLocked(db, sourceId, fromSeq - 1)
        // resolveForward pulls rows in pages through this callback, giving a start and a limit,
        // and historyRowsFromLocked returns them in unsigned sequence order.
        val result = HistoryTimeline.resolveForward(baseline, fromSeq, throughSeq, keepRange) { start, limit ->
            historyRowsFromLocked(db, sourceId, start, limit)
        }
        if (result.resolved.isNotEmpty()) {
            // The IS NULL guard means a time, once written, is never overwritten by a later pass,
            // so running resolution again leaves already-timed rows alone.
            db.compileStatement(
                "UPDATE history_records SET event_time_ms = ? " +
                    "WHERE source_id = ? AND seq = ? AND event_time_ms IS NULL"
            ).use { update ->
                for (entry in result.resolved) {
                    update.clearBindings()
                    // Every resolved entry must carry a time. A null here throws
                    // IllegalArgumentException, which aborts the caller's transaction.
                    update.bindLong(1, requireNotNull(entry.timeMs))
                    update.bindString(2, sourceId)
                    // The signed Int is bound, matching how seq was stored, not its unsigned form.
                    update.bindLong(3, entry.record.sequenceNumber.toLong())
                    update.executeUpdateDelete()
                }
            }
        }
        // The result is the range entries plus any resolved rows beyond throughSeq, so callers
        // also get later rows whose times this pass filled in.
        return (result.range + result.resolved.filter {
            HistoryTimeline.unsignedSequence(it.record.sequenceNumber) > throughSeq
        }).map { TimedHistoryRecord(sourceId, it.record, it.timeMs) }
    }

    /**
     * The unsigned value is narrowed with toInt(), so 4294967295, for example, queries seq = -1,
     * the bit pattern actually stored.
     */
    private fun storedRowLocked(db: SQLiteDatabase, sourceId: String, unsignedSeq: Long): HistoryTimeline.StoredRow? =
        db.rawQuery(
            "SELECT seq, type_id, pump_time_seconds, raw_bytes_b64, event_time_ms " +
                "FROM history_records WHERE source_id = ? AND seq = ?",
            arrayOf(sourceId, unsignedSeq.toInt().toString())
        ).use { cursor -> if (cursor.moveToFirst()) cursor.storedRow() else null }

    /**
     * Reads up to [limit] rows in unsigned sequence order from [start]; below Int.MAX the read
     * continues into the negative (signed) sequence half.
     */
    private fun historyRowsFromLocked(db: SQLiteDatabase, sourceId: String, start: Long, limit: Int) =
        buildList<HistoryTimeline.StoredRow> {
            val select = "SELECT seq, type_id, pump_time_seconds, raw_bytes_b64, event_time_ms FROM history_records"
            // For a start inside the positive signed range, rows with seq >= start are read first,
            // then the negative half fills the page. Ascending signed order from -2147483648 to -1
            // equals ascending unsigned order from 2147483648 to 4294967295.
            if (start <= Int.MAX_VALUE.toLong()) {
                db.readHistoryRows(select, this, "source_id = ? AND seq >= ?",
                    arrayOf(sourceId, start.toString()), limit)
                if (size < limit) db.readHistoryRows(select, this, "source_id = ? AND seq < 0",
                    arrayOf(sourceId), limit - size)
            } else {
                // For a start above Int.MAX_VALUE, only negative stored values can follow it. For
                // example, start 4294967290 narrows to -6, and seq -6 through -1 are read.
                db.readHistoryRows(select, this, "source_id = ? AND seq >= ? AND seq < 0",
                    // A 32-bit column stores 4294967295 as its signed bit pattern, -1.
                    arrayOf(sourceId, start.toInt().toString()), limit)
            }
        }

    /**
     * The limit is interpolated into the SQL text, while the WHERE values are bound as arguments.
     * Rows are appended to the caller's list, so both half-reads fill a single page.
     */
    private fun SQLiteDatabase.readHistoryRows(
        select: String,
        rows: MutableList<HistoryTimeline.StoredRow>,
        where: String,
        args: Array<String>,
        limit: Int
    ) = rawQuery("$select WHERE $where ORDER BY seq LIMIT $limit", args).use { cursor ->
        while (cursor.moveToNext()) rows += cursor.storedRow()
    }

    /**
     * This expects the column order seq, type_id, pump_time_seconds, raw_bytes_b64, event_time_ms,
     * which every history_records SELECT above uses.
     */
    private fun android.database.Cursor.storedRow() = HistoryTimeline.StoredRow(
        HistoryLogRecord(getInt(0), getString(3), getInt(1), getLong(2)),
        if (isNull(4)) null else getLong(4)
    )

    /** Highest retained pump-log sequence number seen locally for [sourceId]. */
    fun latestHistorySequence(sourceId: String): Int? = readableDatabase.rawQuery(
        "SELECT seq FROM history_records WHERE source_id = ? " +
            "ORDER BY (seq & 4294967295) DESC LIMIT 1",
        arrayOf(sourceId)
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else null }

    /** Last sequence acknowledged for this pump/log source, not merely stored locally. */
    fun getHistoryCursor(sourceId: String): Int? = readableDatabase.rawQuery(
        "SELECT last_seq FROM history_cursors WHERE source_id = ? LIMIT 1",
        arrayOf(sourceId)
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else null }

    /** Unsigned pump-cursor continuation point for this source. */
    fun nextHistoryFetchStart(sourceId: String): Int =
        HistoryCursorPolicy.nextFetchStart(getHistoryCursor(sourceId) ?: latestHistorySequence(sourceId))

    /**
     * Advances the stored cursor of [sourceId] with the sequences in [seen]. A source without a
     * cursor is seeded from its already retained rows.
     */
    fun advanceHistoryCursor(sourceId: String, seen: List<Int>): Int? {
        // A blank ID throws before the transaction starts. When the policy returns null, nothing
        // is written and null is returned.
        require(sourceId.isNotBlank()) { "A stable pump/log source ID is required" }
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The read of the current cursor and the write of the new one happen inside one
            // transaction.
            val advanced = syncHistoryCursorLocked(db, sourceId, seen, System.currentTimeMillis())
            db.setTransactionSuccessful()
            return advanced
        } finally {
            db.endTransaction()
        }
    }

    private fun syncHistoryCursorLocked(
        db: SQLiteDatabase,
        sourceId: String,
        seen: List<Int>,
        nowMs: Long
    ): Int? {
        // A stored cursor takes priority. Only when there is none does the table's highest
        // unsigned sequence become the starting value passed to HistoryCursorPolicy.advance.
        val current = db.rawQuery(
            "SELECT last_seq FROM history_cursors WHERE source_id = ? LIMIT 1", arrayOf(sourceId)
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else null }
        val advanced = HistoryCursorPolicy.advance(current ?: tableMaxLocked(db, sourceId), seen) ?: return null
        // The cursor is written only when it changed. When it was seeded from the table, current
        // is null, so the seeded value is always saved. CONFLICT_REPLACE on the source_id primary
        // key makes the insert act as an upsert.
        if (advanced != current) {
            db.insertWithOnConflict("history_cursors", null, ContentValues().apply {
                put("source_id", sourceId)
                put("last_seq", advanced)
                put("updated_ms", nowMs)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        return advanced
    }

    /**
     * This uses the same unsigned ordering as latestHistorySequence, but on the caller's handle,
     * so it also sees rows not yet committed in the current transaction.
     */
    private fun tableMaxLocked(db: SQLiteDatabase, sourceId: String): Int? = db.rawQuery(
        "SELECT seq FROM history_records WHERE source_id = ? ORDER BY (seq & 4294967295) DESC LIMIT 1",
        arrayOf(sourceId)
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else null }

    /**
     * Bolus entries plus automated basal corrections whose event time overlaps the requested
     * chart window.
     */
    fun queryInsulinEvents(
        fromMs: Long,
        toMs: Long,
        autoBasalBucketMs: Long = 0L
    ): List<ChartInsulinEvent> {
        // A window whose start is after its end returns an empty list without querying.
        if (fromMs > toMs) return emptyList()
        // Bolus rows are read from one day before the window until ten minutes after it.
        val start = fromMs - 24L * 60L * 60L * 1_000L
        // For a window from 12:00 to 13:00, this reads bolus event times from 12:00 the previous
        // day to 13:10, while projectStored still receives the unwidened 12:00 to 13:00 bounds.
        val end = toMs + 10L * 60L * 1_000L
        // The bolus type IDs are numeric constants joined directly into the IN list, and the time
        // bounds are bound as strings. The combined bolus and auto-basal list is filtered again to
        // fromMs..toMs and sorted by timestamp, then by type name, so events with the same time
        // come out in a fixed order.
        return (buildList<TimedHistoryRecord> {
            readableDatabase.rawQuery(
                "SELECT source_id, seq, type_id, pump_time_seconds, raw_bytes_b64, event_time_ms " +
                    "FROM history_records WHERE type_id IN (" +
                    HistoryTimeline.BOLUS_TYPE_IDS.joinToString(",") +
                    ") AND event_time_ms BETWEEN ? AND ?",
                arrayOf(start.toString(), end.toString())
            ).use { cursor ->
                while (cursor.moveToNext()) add(cursor.timedRecord())
            }
        }.let { HistoryTimeline.projectStored(it, fromMs, toMs) } +
            HistoryTimeline.AutoBasalCollector(autoBasalBucketMs).apply {
                // Auto-basal rows use the exact window with no widening. AutoBasalCollector groups
                // them with a bucket size of autoBasalBucketMs, which is 0 by default.
                readableDatabase.rawQuery(
                    "SELECT source_id, seq, type_id, pump_time_seconds, raw_bytes_b64, event_time_ms " +
                        "FROM history_records WHERE type_id = ? " +
                        "AND event_time_ms BETWEEN ? AND ?",
                    arrayOf(HistoryTimeline.AUTO_BASAL_TYPE_ID.toString(), fromMs.toString(), toMs.toString())
                ).use { cursor ->
                    while (cursor.moveToNext()) add(cursor.timedRecord())
                }
            }.events())
            .filter { it.timestampMs in fromMs..toMs }
            .sortedWith(compareBy<ChartInsulinEvent> { it.timestampMs }
                .thenBy { it.kind.name })
    }

    /**
     * This expects source_id first, followed by the five history columns, as in both queries of
     * queryInsulinEvents.
     */
    private fun android.database.Cursor.timedRecord() = TimedHistoryRecord(
        getString(0),
        HistoryLogRecord(getInt(1), getString(4), getInt(2), getLong(3)),
        if (isNull(5)) null else getLong(5)
    )

    /** Stores one app-originated alarm under a fresh random ID. */
    fun insertAppAlert(timestampMs: Long, glucoseMgDl: Int, text: String) {
        // Because each alert gets a fresh UUID, the identity check in insertAlertRow only matters
        // for rows that come from a backup.
        insertAlertRow(writableDatabase, AppAlertRow(UUID.randomUUID().toString(), timestampMs, glucoseMgDl, text))
    }

    /**
     * BETWEEN includes both ends. Alerts with the same ts_ms are ordered by id, so the list order
     * is stable.
     */
    fun queryAppAlerts(fromMs: Long, toMs: Long): List<AppAlertRow> = readableDatabase.rawQuery(
        "SELECT id, ts_ms, glucose, text FROM app_alerts " +
            "WHERE ts_ms BETWEEN ? AND ? ORDER BY ts_ms, id",
        arrayOf(fromMs.toString(), toMs.toString())
    ).use { cursor ->
        buildList {
            while (cursor.moveToNext()) {
                add(AppAlertRow(cursor.getString(0), cursor.getLong(1), cursor.getInt(2), cursor.getString(3)))
            }
        }
    }

    fun insertAnnotation(
        tsMs: Long,
        kind: String,
        note: String? = null,
        nowMs: Long = System.currentTimeMillis()
    ) {
        // A blank kind throws IllegalArgumentException; the note may be null.
        require(kind.isNotBlank()) { "Annotation kind cannot be blank" }
        insertAnnotationRow(writableDatabase, tsMs, kind, note, nowMs)
    }

    private fun insertAnnotationRow(
        db: SQLiteDatabase,
        tsMs: Long,
        kind: String,
        note: String?,
        createdAtMs: Long
    ) {
        // Because of the unique ts_ms index, CONFLICT_REPLACE deletes any annotation at the same
        // timestamp and inserts a new row with a new id. Ids returned by earlier queries can
        // therefore stop matching any row.
        val inserted = db.insertWithOnConflict("annotations", null, ContentValues().apply {
            put("ts_ms", tsMs)
            put("kind", kind)
            put("note", note)
            put("created_at", createdAtMs)
        }, SQLiteDatabase.CONFLICT_REPLACE) != -1L
        // A result of -1 means the insert failed. check turns that into IllegalStateException,
        // which inside importBackupCsv rolls back the whole import.
        check(inserted)
    }

    fun queryAnnotations(fromMs: Long, toMs: Long): List<AnnotationRow> = readableDatabase.rawQuery(
        "SELECT id, ts_ms, kind, note, created_at FROM annotations " +
            "WHERE ts_ms BETWEEN ? AND ? ORDER BY ts_ms, id",
        arrayOf(fromMs.toString(), toMs.toString())
    ).use { cursor -> buildList {
        // The column order id, ts_ms, kind, note, created_at matches AnnotationRow's positional
        // arguments.
        while (cursor.moveToNext()) add(AnnotationRow(
            cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getString(3),
            cursor.getLong(4)
        ))
    } }

    fun deleteAnnotation(id: Long) {
        // Deleting an id that does not exist changes nothing.
        writableDatabase.execSQL("DELETE FROM annotations WHERE id = ?", arrayOf(id.toString()))
    }

    /** Stores one Guardian reading and trims the table to the newest [limit] rows. */
    fun insertGuardianReading(
        tsMs: Long,
        glucose: Int,
        trend: String?,
        roc: Double?,
        sourceFamilyId: String,
        limit: Int = GUARDIAN_READINGS_LIMIT
    ) {
        val db = writableDatabase
        db.insertOrThrow("guardian_readings", null, ContentValues().apply {
            put("ts_ms", tsMs)
            put("glucose", glucose)
            put("trend", trend)
            put("roc", roc)
            put("source_family_id", sourceFamilyId)
        })
        // The trim runs after the insert and keeps the newest limit rows by ts_ms, then id. With
        // limit 500, the 501st row causes the row with the oldest timestamp to be deleted, which
        // can be the row just inserted if its timestamp is older than all the others. The insert
        // and the delete are two separate statements, not one transaction.
        db.execSQL(
            "DELETE FROM guardian_readings WHERE id NOT IN " +
                "(SELECT id FROM guardian_readings ORDER BY ts_ms DESC, id DESC LIMIT ?)",
            arrayOf(limit.toString())
        )
    }

    /**
     * Rows come back newest first. A stored NULL trend or roc becomes null.
     */
    fun queryGuardianReadings(limit: Int = GUARDIAN_READINGS_LIMIT): List<GuardianReadingRow> =
        readableDatabase.rawQuery(
            "SELECT ts_ms, glucose, trend, roc, source_family_id FROM guardian_readings " +
                "ORDER BY ts_ms DESC, id DESC LIMIT ?",
            arrayOf(limit.toString())
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(GuardianReadingRow(
                        cursor.getLong(0), cursor.getInt(1),
                        if (cursor.isNull(2)) null else cursor.getString(2),
                        if (cursor.isNull(3)) null else cursor.getDouble(3),
                        cursor.getString(4)
                    ))
                }
            }
        }

    fun clearGuardianReadings() {
        writableDatabase.execSQL("DELETE FROM guardian_readings")
    }

    private fun insertHistoryRow(db: SQLiteDatabase, stored: StoredHistoryRecord): Boolean {
        val r = stored.record
        // CONFLICT_IGNORE returns -1 when the (source_id, seq) key already exists, which leads to
        // the comparison below.
        val inserted = db.insertWithOnConflict("history_records", null, ContentValues().apply {
            put("source_id", stored.sourceId)
            put("seq", r.sequenceNumber)
            put("type_id", r.eventTypeId)
            put("pump_time_seconds", r.pumpTimeSeconds)
            put("raw_bytes_b64", r.rawBytesB64)
        }, SQLiteDatabase.CONFLICT_IGNORE) != -1L
        // A stored row whose type, pump time and bytes all match exactly is a harmless duplicate,
        // and the method returns false. Any difference, or no row found after a failed insert,
        // throws ConflictingHistoryIdentityException.
        if (!inserted) {
            db.rawQuery(
                "SELECT type_id, pump_time_seconds, raw_bytes_b64 FROM history_records " +
                    "WHERE source_id = ? AND seq = ?",
                arrayOf(stored.sourceId, r.sequenceNumber.toString())
            ).use { cursor ->
                if (!cursor.moveToFirst() ||
                    cursor.getInt(0) != r.eventTypeId ||
                    cursor.getLong(1) != r.pumpTimeSeconds ||
                    cursor.getString(2) != r.rawBytesB64
                ) {
                    throw ConflictingHistoryIdentityException(stored.sourceId, r.sequenceNumber)
                }
            }
        }
        // The result is true only for a newly stored row; importBackupCsv uses it for its
        // insertedHistory count.
        return inserted
    }

    private fun insertAlertRow(db: SQLiteDatabase, row: AppAlertRow): Boolean {
        // If an alert with the same ID and identical content exists, the method returns false.
        // Different content fails the check with IllegalStateException.
        val inserted = db.insertWithOnConflict("app_alerts", null, ContentValues().apply {
            put("id", row.id)
            put("ts_ms", row.timestampMs)
            put("glucose", row.glucoseMgDl)
            put("text", row.text)
        }, SQLiteDatabase.CONFLICT_IGNORE) != -1L
        if (!inserted) db.rawQuery(
            "SELECT ts_ms, glucose, text FROM app_alerts WHERE id = ?", arrayOf(row.id)
        ).use { cursor ->
            check(cursor.moveToFirst() &&
                cursor.getLong(0) == row.timestampMs &&
                cursor.getInt(1) == row.glucoseMgDl &&
                cursor.getString(2) == row.text) { "Conflicting app alert identity" }
        }
        return inserted
    }

    fun insertReading(r: ReadingRow) {
        val db = writableDatabase
        // "Latest" means the newest timestamp, not the highest id. A reading that arrives out of
        // order is compared with the newest stored time, not with the last inserted row.
        val previous = db.rawQuery(
            "SELECT id, ts_ms, glucose FROM readings ORDER BY ts_ms DESC LIMIT 1", null
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                Triple(
                    cursor.getLong(0),
                    cursor.getLong(1),
                    if (cursor.isNull(2)) null else cursor.getInt(2)
                )
            } else null
        }
        if (previous != null) {
            val (previousId, previousTs, previousGlucose) = previous
            // A reading with exactly the same timestamp is dropped entirely, even if its values
            // differ.
            if (previousTs == r.tsMs) return // same timestamp as the latest stored reading
            val glucose = r.glucoseMgDl
            // Example: with 120 stored at time t, a new 120 at t + 250000 ms updates the stored
            // row. A new row is inserted instead if it arrives at t + 300000 ms, has a different
            // value, has an earlier timestamp, or either glucose is null.
            if (previousGlucose != null && glucose != null &&
                previousGlucose == glucose &&
                r.tsMs - previousTs in 0L..260_000L) {
                // Same value shortly after the latest reading: only refresh its non-glucose fields.
                val values = ContentValues().apply {
                    // roc and out_of_range are not refreshed, so the merged row keeps its original
                    // rate of change and range flag. Null fields leave the stored values
                    // unchanged.
                    r.trend?.let { put("trend", it) }
                    r.iob?.let { put("iob", it) }
                    r.basal?.let { put("basal", it) }
                    r.basalAuto?.let { put("basal_auto", if (it) 1 else 0) }
                    r.reservoir?.let { put("reservoir", it) }
                    r.battery?.let { put("battery", it) }
                    r.batteryCharging?.let { put("battery_charging", if (it) 1 else 0) }
                }
                // If every incoming field is null there is nothing to write, and the reading is
                // absorbed without any change.
                if (values.size() > 0) db.update("readings", values, "id = ?", arrayOf(previousId.toString()))
                return
            }
        }
        // insertOrThrow raises an SQLException on failure. Null fields are left out, so those
        // columns stay NULL, and each new row gets a fresh UUID as its backup identity.
        db.insertOrThrow("readings", null, ContentValues().apply {
            put("backup_id", UUID.randomUUID().toString())
            put("ts_ms", r.tsMs)
            r.glucoseMgDl?.let { put("glucose", it) }
            r.trend?.let { put("trend", it) }
            r.roc?.let { put("roc", it) }
            r.iob?.let { put("iob", it) }
            r.basal?.let { put("basal", it) }
            r.basalAuto?.let { put("basal_auto", if (it) 1 else 0) }
            r.reservoir?.let { put("reservoir", it) }
            r.battery?.let { put("battery", it) }
            r.batteryCharging?.let { put("battery_charging", if (it) 1 else 0) }
            put("out_of_range", if (r.outOfRange) 1 else 0)
        })
    }

    fun insertEvents(rows: List<EventRow>) {
        if (rows.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (e in rows) {
                // Events are keyed by seq, so a repeated seq replaces the stored event. The
                // transaction makes each batch all-or-nothing.
                db.insertWithOnConflict("events", null, ContentValues().apply {
                    put("seq", e.seq)
                    put("ts_ms", e.tsMs)
                    put("type_id", e.typeId)
                    put("text", e.text)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Glucose (ts, value) within [fromMs, toMs], downsampled to at most [maxPoints]. */
    fun queryGlucose(
        fromMs: Long,
        toMs: Long,
        maxPoints: Int = 1500,
        measuredOnly: Boolean = false
    ): List<Pair<Long, Int>> {
        // Merging runs before downsampling, so repeated values are removed first and bucket
        // averages are taken only over the points that remain.
        return downsample(queryGlucoseMerged(fromMs, toMs, measuredOnly = measuredOnly), maxPoints)
    }

    /**
     * The full recorded glucose series in [fromMs, toMs] (no display thinning), with a value equal
     * to the previous kept one less than 260 s after it dropped.
     */
    fun queryGlucoseMerged(
        fromMs: Long,
        toMs: Long,
        measuredOnly: Boolean = false
    ): List<Pair<Long, Int>> {
        val result = ArrayList<Pair<Long, Int>>()
        // With [measuredOnly], readings flagged out of range are left out.
        val railClause = if (measuredOnly) " AND out_of_range = 0" else ""
        readableDatabase.rawQuery(
            "SELECT ts_ms, glucose FROM readings WHERE ts_ms BETWEEN ? AND ? " +
                "AND glucose IS NOT NULL$railClause ORDER BY ts_ms ASC",
            arrayOf(fromMs.toString(), toMs.toString())
        ).use { c ->
            while (c.moveToNext()) {
                val ts = c.getLong(0)
                val g = c.getInt(1)
                // Each row is compared with the last kept point, not the last row read. Values 120
                // at 0 s, 120 at 150 s and 120 at 300 s keep 0 s and 300 s, because 300 s is
                // 300000 ms after the kept 0 s point.
                if (result.isEmpty() || result.last().second != g ||
                    ts - result.last().first >= 260_000L
                ) result.add(ts to g)
            }
        }
        return result
    }

    /** Glucose statistics over a window with [low]..[high] as target range; null without readings. */
    fun statsFor(fromMs: Long, toMs: Long, low: Int, high: Int): WindowStats? {
        // Bound values follow the placeholders in order: low for the below count, low and high for
        // the in-target count, then the window bounds. The fixed bands below 54, 54 to 69, 70 to
        // 180, 181 to 250 and above 250 are counted whatever low and high are. Readings flagged
        // out_of_range are included.
        readableDatabase.rawQuery(
            "SELECT COUNT(*), " +
                "SUM(CASE WHEN glucose < ? THEN 1 ELSE 0 END), " +
                "SUM(CASE WHEN glucose BETWEEN ? AND ? THEN 1 ELSE 0 END), " +
                "AVG(glucose), MIN(glucose), MAX(glucose), " +
                "SUM(CASE WHEN glucose < 54 THEN 1 ELSE 0 END), " +
                "SUM(CASE WHEN glucose BETWEEN 54 AND 69 THEN 1 ELSE 0 END), " +
                "SUM(CASE WHEN glucose BETWEEN 70 AND 180 THEN 1 ELSE 0 END), " +
                "SUM(CASE WHEN glucose BETWEEN 181 AND 250 THEN 1 ELSE 0 END), " +
                "SUM(CASE WHEN glucose > 250 THEN 1 ELSE 0 END), " +
                "SUM(glucose * glucose) " +
                "FROM readings WHERE ts_ms BETWEEN ? AND ? AND glucose IS NOT NULL",
            arrayOf(
                low.toString(),
                low.toString(), high.toString(),
                fromMs.toString(), toMs.toString()
            )
        ).use { c ->
            if (!c.moveToFirst()) return null
            val total = c.getInt(0)
            // An aggregate query always returns one row. When no reading matches, COUNT is 0 and
            // the method returns null, so the SUM columns read below are never NULL.
            if (total <= 0) return null
            val belowTarget = c.getInt(1)
            val inTarget = c.getInt(2)
            // Above-target is the remainder. A total of 100 with 5 below and 70 in range gives 25
            // above, which covers every reading greater than high.
            val aboveTarget = total - belowTarget - inTarget
            return WindowStats(
                count = total,
                belowCount = belowTarget,
                inRangeCount = inTarget,
                aboveCount = aboveTarget,
                avg = c.getDouble(3),
                min = c.getInt(4),
                max = c.getInt(5),
                veryLowCount = c.getInt(6),
                lowCount = c.getInt(7),
                agpInRangeCount = c.getInt(8),
                highCount = c.getInt(9),
                veryHighCount = c.getInt(10),
                sumOfSquares = c.getDouble(11)
            )
        }
    }

    fun countReadings(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM readings", null
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    fun countEvents(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM events", null
    ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /**
     * Rows without glucose are skipped, so a newer row that holds only pump fields is never
     * returned here.
     */
    fun latestReading(): ReadingRow? {
        readableDatabase.rawQuery(
            "SELECT ts_ms, glucose, trend, roc, iob, basal, basal_auto, reservoir, " +
                "battery, battery_charging, out_of_range FROM readings " +
                "WHERE glucose IS NOT NULL ORDER BY ts_ms DESC LIMIT 1", null
        ).use { c ->
            if (!c.moveToFirst()) return null
            // readingFromCursor reads columns 0 to 10 by position, so the SELECT list must keep
            // this order.
            return readingFromCursor(c)
        }
    }

    /** Full persisted readings in a window. */
    fun queryReadings(fromMs: Long, toMs: Long): List<ReadingRow> {
        val result = ArrayList<ReadingRow>()
        // Unlike latestReading, this includes rows with NULL glucose.
        readableDatabase.rawQuery(
            "SELECT ts_ms, glucose, trend, roc, iob, basal, basal_auto, reservoir, " +
                "battery, battery_charging, out_of_range FROM readings " +
                "WHERE ts_ms BETWEEN ? AND ? ORDER BY ts_ms ASC",
            arrayOf(fromMs.toString(), toMs.toString())
        ).use { c -> while (c.moveToNext()) result.add(readingFromCursor(c)) }
        return result
    }

    /** IOB/basal samples in [fromMs, toMs], thinned by a fixed stride to about [maxPoints]. */
    fun queryInsulinTimeline(
        fromMs: Long,
        toMs: Long,
        maxPoints: Int = 600
    ): List<InsulinTimelinePoint> {
        val result = ArrayList<InsulinTimelinePoint>()
        // Only rows with at least one of iob or basal are read. A NULL basal_auto is read as
        // false.
        readableDatabase.rawQuery(
            "SELECT ts_ms, iob, basal, basal_auto FROM readings " +
                "WHERE ts_ms BETWEEN ? AND ? AND (iob IS NOT NULL OR basal IS NOT NULL) " +
                "ORDER BY ts_ms ASC",
            arrayOf(fromMs.toString(), toMs.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                result += InsulinTimelinePoint(
                    cursor.getLong(0),
                    if (cursor.isNull(1)) null else cursor.getFloat(1),
                    if (cursor.isNull(2)) null else cursor.getFloat(2),
                    !cursor.isNull(3) && cursor.getInt(3) != 0
                )
            }
        }
        if (result.size <= maxPoints) return result
        // The stride is size / maxPoints rounded up. For 1500 samples and maxPoints 600 the stride
        // is 3, which keeps indices 0, 3 and so on up to 1497 (500 points), then appends index
        // 1499, for 501 in all. A maxPoints of 0 with any samples divides by zero.
        val stride = (result.size + maxPoints - 1) / maxPoints
        return ArrayList<InsulinTimelinePoint>(maxPoints + 1).apply {
            var index = 0
            while (index < result.size) {
                add(result[index])
                index += stride
            }
            // !== compares object identity, so the newest sample is appended unless it is the very
            // object that was kept last.
            if (lastOrNull() !== result.last()) add(result.last()) // always keep the newest sample
        }
    }

    /** Most recent events by descending seq; a missing text becomes empty. */
    fun recentEvents(limit: Int = 200): List<EventRow> {
        // The limit is bound as a string in the LIMIT clause. seq DESC orders by the signed value,
        // and a NULL ts_ms stays null.
        val result = ArrayList<EventRow>()
        readableDatabase.rawQuery(
            "SELECT seq, ts_ms, type_id, text FROM events ORDER BY seq DESC LIMIT ?",
            arrayOf(limit.toString())
        ).use { c ->
            while (c.moveToNext()) {
                result.add(
                    EventRow(
                        seq = c.getInt(0),
                        tsMs = if (c.isNull(1)) null else c.getLong(1),
                        typeId = c.getInt(2),
                        text = c.getString(3).orEmpty()
                    )
                )
            }
        }
        return result
    }

    /** Writes full readings + events CSVs into [dir] and returns the produced files. */
    fun exportCsv(dir: File): List<File> {
        if (!dir.exists()) dir.mkdirs()
        // FileOutputStream truncates, so existing readings.csv and events.csv files in dir are
        // overwritten.
        val readingsFile = File(dir, "readings.csv")
        // Timestamps are written as ISO-8601 instants in UTC, whatever the device's time zone.
        val ts = DateTimeFormatter.ISO_INSTANT.withZone(ZoneId.of("UTC"))

        BufferedWriter(OutputStreamWriter(FileOutputStream(readingsFile), Charsets.UTF_8)).use { w ->
            w.write("timestamp_iso,epoch_ms,glucose_mgdl,glucose_mmol,trend,roc_mgdl_min," +
                "iob_u,basal_u_h,basal_automated,reservoir_u,battery_pct,battery_charging," +
                "sensor_limit,annotation\n")
            // Annotation kinds are loaded once and looked up by reading timestamp.
            val annotations = readableDatabase.rawQuery(
                "SELECT ts_ms, kind FROM annotations", null
            ).use { c ->
                buildMap {
                    // The map is keyed by exact millisecond, so an annotation appears only on a
                    // reading with the identical ts_ms. The unique index ensures there is at most
                    // one kind per key.
                    while (c.moveToNext()) put(c.getLong(0), c.getString(1))
                }
            }
            readableDatabase.rawQuery(
                "SELECT ts_ms, glucose, trend, roc, iob, basal, basal_auto, reservoir, " +
                    "battery, battery_charging, out_of_range FROM readings ORDER BY ts_ms ASC",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    val tsMs = c.getLong(0)
                    val glucose = if (c.isNull(1)) null else c.getInt(1)
                    // The mg/dL value is divided by 18.0156 for the glucose_mmol column and
                    // formatted to two decimals with the US locale. For example, 180 becomes 9.99,
                    // with a dot separator on any device.
                    val mmol = glucose?.let { "%.2f".format(Locale.US, it / 18.0156) } ?: ""
                    // Reading fields are joined with plain commas and are not quoted. Null columns
                    // become empty fields, and sensor_limit is the 0 or 1 out_of_range flag.
                    w.write(
                        listOf(
                            ts.format(Instant.ofEpochMilli(tsMs)),
                            tsMs.toString(),
                            glucose?.toString() ?: "",
                            mmol,
                            if (c.isNull(2)) "" else c.getString(2),
                            if (c.isNull(3)) "" else c.getDouble(3).toString(),
                            if (c.isNull(4)) "" else c.getFloat(4).toString(),
                            if (c.isNull(5)) "" else c.getFloat(5).toString(),
                            if (c.isNull(6)) "" else c.getInt(6).toString(),
                            if (c.isNull(7)) "" else c.getFloat(7).toString(),
                            if (c.isNull(8)) "" else c.getInt(8).toString(),
                            if (c.isNull(9)) "" else c.getInt(9).toString(),
                            c.getInt(10).toString(),
                            annotations[tsMs].orEmpty()
                        ).joinToString(",")
                    )
                    w.write("\n")
                }
            }
        }

        val eventsFile = File(dir, "events.csv")
        BufferedWriter(OutputStreamWriter(FileOutputStream(eventsFile), Charsets.UTF_8)).use { w ->
            w.write("sequence,type_id,timestamp_iso,epoch_ms,text\n")
            readableDatabase.rawQuery(
                "SELECT seq, type_id, ts_ms, text FROM events ORDER BY seq ASC", null
            ).use { c ->
                while (c.moveToNext()) {
                    // Event text is always quoted with inner quotes doubled, so commas and quotes
                    // in the text stay within one CSV field. A null text becomes an empty quoted
                    // field.
                    val text = (c.getString(3) ?: "").replace("\"", "\"\"")
                    val tsMs = if (c.isNull(2)) null else c.getLong(2)
                    // A NULL ts_ms leaves both time columns empty.
                    w.write(
                        "${c.getInt(0)},${c.getInt(1)}," +
                            "${tsMs?.let { ts.format(Instant.ofEpochMilli(it)) } ?: ""}," +
                            "${tsMs?.toString() ?: ""},\"$text\"\n"
                    )
                }
            }
        }
        return listOf(readingsFile, eventsFile)
    }

    /** Writes a full backup to `minimed_backup.csv` in [dir] and returns that file. */
    fun exportBackupCsv(dir: File): File {
        // If the path exists but is not a directory, or cannot be created, IllegalStateException
        // is raised before any file is opened.
        if (!dir.isDirectory && !dir.mkdirs()) error("Cannot create backup directory")
        val file = File(dir, "minimed_backup.csv")
        // use closes the file stream after the stream overload returns or throws.
        file.outputStream().use { exportBackupCsv(it) }
        return file
    }

    fun exportBackupCsv(output: OutputStream, createdMs: Long = System.currentTimeMillis()) {
        val db = writableDatabase
        // One non-exclusive transaction gives all tables a consistent snapshot.
        db.beginTransactionNonExclusive()
        try {
            // Sections are written in this order: readings, events, history, alerts, annotations.
            val encoder = BackupCsv.Encoder(output.bufferedWriter(), createdMs)
            db.rawQuery(
                "SELECT ts_ms, glucose, trend, roc, iob, basal, basal_auto, reservoir, " +
                    "battery, battery_charging, out_of_range, backup_id FROM readings ORDER BY ts_ms, id",
                null
            ).use { cursor -> while (cursor.moveToNext()) {
                // backup_id is column 11, after the eleven columns that readingFromCursor reads,
                // so the shared positional mapping still applies.
                encoder.write(BackupRow.Reading(cursor.getString(11), readingFromCursor(cursor)))
            } }
            db.rawQuery(
                "SELECT seq, ts_ms, type_id, text FROM events ORDER BY seq", null
            ).use { cursor -> while (cursor.moveToNext()) encoder.write(
                BackupRow.Event(EventRow(
                    cursor.getInt(0), if (cursor.isNull(1)) null else cursor.getLong(1),
                    cursor.getInt(2), cursor.getString(3) ?: ""
                ))
            ) }
            // History rows are grouped by source and ordered by unsigned sequence. event_time_ms
            // is not exported; importBackupCsv resolves times again after loading.
            db.rawQuery(
                "SELECT source_id, seq, type_id, pump_time_seconds, raw_bytes_b64 " +
                    "FROM history_records ORDER BY source_id, (seq & 4294967295)", null
            ).use { cursor -> while (cursor.moveToNext()) encoder.write(
                BackupRow.History(StoredHistoryRecord(
                    cursor.getString(0),
                    HistoryLogRecord(cursor.getInt(1), cursor.getString(4),
                        cursor.getInt(2), cursor.getLong(3))
                ))
            ) }
            db.rawQuery(
                "SELECT id, ts_ms, glucose, text FROM app_alerts ORDER BY ts_ms, id",
                null
            ).use { cursor -> while (cursor.moveToNext()) encoder.write(BackupRow.Alert(
                AppAlertRow(cursor.getString(0), cursor.getLong(1), cursor.getInt(2),
                    cursor.getString(3))
            )) }
            db.rawQuery(
                "SELECT id, ts_ms, kind, note, created_at FROM annotations ORDER BY ts_ms, id",
                null
            ).use { cursor -> while (cursor.moveToNext()) encoder.write(BackupRow.Annotation(
                AnnotationRow(cursor.getLong(0), cursor.getLong(1), cursor.getString(2),
                    cursor.getString(3), cursor.getLong(4))
            )) }
            // finish runs while the transaction is still open, so all sections come from the same
            // snapshot. If any section throws, the transaction ends without being marked
            // successful.
            encoder.finish()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Imports a CSV backup in one transaction; readings that are already present are skipped. */
    fun importBackupCsv(input: InputStream): ImportResult {
        // The counters go into ImportResult. Only readings are counted as skipped; the other row
        // kinds are replaced or ignored instead.
        var skippedReadings = 0
        var insertedReadings = 0
        var insertedEvents = 0
        var insertedHistory = 0
        var insertedAlerts = 0
        var insertedAnnotations = 0
        val historySources = HashSet<String>()
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Rows are applied while streaming; the transaction commits only after the whole pass.
            val summary = BackupCsv.read(input.reader(Charsets.UTF_8)) { row -> when (row) {
                is BackupRow.Reading -> {
                    // A row with a backup ID is matched by that ID. Without one, any stored
                    // reading at the same exact ts_ms counts as already present.
                    val exists = row.id?.let {
                        db.rawQuery("SELECT 1 FROM readings WHERE backup_id = ? LIMIT 1", arrayOf(it))
                    } ?: db.rawQuery(
                        "SELECT 1 FROM readings WHERE ts_ms = ? LIMIT 1",
                        arrayOf(row.value.tsMs.toString())
                    )
                    // Skipped rows are counted. New rows keep the backup's ID, or get a fresh UUID
                    // if it has none, so a later export carries the same identity.
                    exists.use { found -> if (found.moveToFirst()) skippedReadings++ else {
                        db.insertOrThrow("readings", null,
                            readingValues(row.value).also { it.put("backup_id", row.id ?: UUID.randomUUID().toString()) })
                        insertedReadings++
                    } }
                }
                is BackupRow.Event -> {
                    // Events replace by seq and are counted for every row, so importing the same
                    // backup again counts them again.
                    val inserted = db.insertWithOnConflict("events", null, ContentValues().apply {
                        put("seq", row.value.seq)
                        put("ts_ms", row.value.tsMs)
                        put("type_id", row.value.typeId)
                        put("text", row.value.text)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                    check(inserted != -1L)
                    insertedEvents++
                }
                is BackupRow.History -> {
                    // The source is recorded even when the row turns out to be a duplicate, so its
                    // cursor and times are still refreshed after the pass.
                    historySources += row.value.sourceId
                    // A conflicting record throws ConflictingHistoryIdentityException, which rolls
                    // back the whole import.
                    if (insertHistoryRow(db, row.value)) insertedHistory++
                }
                is BackupRow.Alert -> if (insertAlertRow(db, row.value)) insertedAlerts++
                is BackupRow.Annotation -> {
                    // This replaces any annotation at the same timestamp, and the row is counted
                    // every time.
                    insertAnnotationRow(
                        db, row.value.tsMs, row.value.kind, row.value.note, row.value.createdAtMs
                    )
                    insertedAnnotations++
                }
            } }
            val nowMs = System.currentTimeMillis()
            for (sourceId in historySources) {
                // With an empty seen list, a source without a cursor is seeded from its highest
                // stored sequence, and an existing cursor is passed to HistoryCursorPolicy.advance
                // with nothing new. Every time in the source that is still unresolved is then
                // filled.
                syncHistoryCursorLocked(db, sourceId, emptyList(), nowMs)
                resolveWholeSourceLocked(db, sourceId)
            }
            db.setTransactionSuccessful()
            return ImportResult(insertedReadings, skippedReadings, insertedEvents, summary.errors,
                insertedHistory, insertedAlerts, insertedAnnotations)
        } finally {
            db.endTransaction()
            // The bump is in the finally block, so an import that failed and was rolled back still
            // advances the version.
            _historyVersion.incrementAndGet()
        }
    }

    /**
     * Column positions 0 to 10 are fixed: every SELECT passed here must list ts_ms through
     * out_of_range in this order.
     */
    private fun readingFromCursor(c: android.database.Cursor) = ReadingRow(
        tsMs = c.getLong(0),
        glucoseMgDl = if (c.isNull(1)) null else c.getInt(1),
        trend = if (c.isNull(2)) null else c.getString(2),
        roc = if (c.isNull(3)) null else c.getDouble(3),
        iob = if (c.isNull(4)) null else c.getFloat(4),
        basal = if (c.isNull(5)) null else c.getFloat(5),
        basalAuto = if (c.isNull(6)) null else c.getInt(6) != 0,
        reservoir = if (c.isNull(7)) null else c.getFloat(7),
        battery = if (c.isNull(8)) null else c.getInt(8),
        batteryCharging = if (c.isNull(9)) null else c.getInt(9) != 0,
        outOfRange = c.getInt(10) != 0
    )

    /**
     * Unlike insertReading, null fields are put explicitly, which stores NULL. The caller adds
     * backup_id.
     */
    private fun readingValues(r: ReadingRow) = ContentValues().apply {
        put("ts_ms", r.tsMs)
        put("glucose", r.glucoseMgDl)
        put("trend", r.trend)
        put("roc", r.roc)
        put("iob", r.iob)
        put("basal", r.basal)
        put("basal_auto", r.basalAuto?.let { if (it) 1 else 0 })
        put("reservoir", r.reservoir)
        put("battery", r.battery)
        put("battery_charging", r.batteryCharging?.let { if (it) 1 else 0 })
        put("out_of_range", if (r.outOfRange) 1 else 0)
    }

    private fun downsample(points: List<Pair<Long, Int>>, maxPoints: Int): List<Pair<Long, Int>> {
        // Bucket boundaries are proportional to sample index, not to time; each bucket is averaged.
        if (points.size <= maxPoints || maxPoints <= 1) return points
        val result = ArrayList<Pair<Long, Int>>(maxPoints)
        // step is a Long, so bucket * step is computed without Int overflow. For example, 10
        // points in 4 buckets give index ranges 0–1, 2–4, 5–6 and 7–9; each output point takes its
        // bucket's first timestamp and the mean truncated to an integer. A maxPoints of 1 or less
        // returns the input unchanged.
        val step = points.size.toLong()
        for (bucket in 0 until maxPoints) {
            // Each bucket covers at least one sample.
            val start = (bucket * step / maxPoints).toInt()
            val end = (((bucket + 1) * step / maxPoints).toInt()).coerceAtLeast(start + 1)
                .coerceAtMost(points.size)
            var sum = 0L
            var count = 0
            for (i in start until end) { sum += points[i].second; count++ }
            // The mean is truncated, so 120 and 121 give 120.
            if (count > 0) result.add(points[start].first to (sum / count).toInt())
        }
        return result
    }

    companion object {
        /**
         * This file name is used when no databaseName is passed.
         */
        const val DB_NAME = "minimed.db"
        /**
         * Raising this needs a matching step in onUpgrade; onCreate already builds the version-5
         * layout.
         */
        const val DB_VERSION = 5
        const val DEFAULT_HISTORY_SOURCE_ID = "medtronic"
        /**
         * This is the default trim size in insertGuardianReading and the default page size in
         * queryGuardianReadings.
         */
        const val GUARDIAN_READINGS_LIMIT = 500
        private const val KEY_ACTIVE_HISTORY_SOURCE = "active_history_source"
        /**
         * This flag marks that resolveStoredHistoryTimesOnce has completed. It lives in prefs, not
         * in the database, so deleting the database alone does not reset it.
         */
        private const val KEY_HISTORY_TIMES_V4 = "history_times_v4"
    }
}
