/*
 * Serves the newest reading that has a non-null glucose value from the ReadingStore database as a
 * read-only, single-row content provider result. query() fetches the two newest such rows, copies
 * the first row's fields and subtracts the second row's glucose to get a delta. It then returns a
 * MatrixCursor shaped to the caller's projection. The store lives in the companion object and is
 * created only by ensureStore(), so callers must run ensureStore() before any query reaches this
 * provider; insert, delete and update change nothing.
 */
package pl.elbenex.mglycemia

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Udostępnia dane odczytów z lokalnej bazy (ReadingStore).
 *
 * URI: content://pl.elbenex.mglycemia.core.readings/readings
 *
 * Zwraca ostatni niepusty odczyt wraz z deltą względem poprzedniego.
 * ReadingStore musi zostać zainicjalizowany przez ensureStore() przed query().
 */
class GlympDataProvider : ContentProvider() {

    companion object {
        private const val AUTHORITY = "pl.elbenex.mglycemia.core.readings"
        /**
         * LIMIT 2 yields the current row plus one predecessor for the delta; the column order here
         * fixes the indices 0–9 read in query().
         */
        private const val SQL_SELECT_LAST_READINGS =
            "SELECT ts_ms, glucose, trend, roc, iob, basal, basal_auto, " +
            "reservoir, battery, battery_charging " +
            "FROM readings WHERE glucose IS NOT NULL ORDER BY ts_ms DESC LIMIT 2"
        private val BASE_URI: Uri = Uri.parse("content://$AUTHORITY/readings")

        const val COLUMN_TS_MS             = "ts_ms"
        const val COLUMN_GLYCEMIA_MGDL     = "glucose"
        const val COLUMN_TREND             = "trend"
        const val COLUMN_ROC               = "roc"
        const val COLUMN_IOB               = "iob"
        const val COLUMN_BASAL             = "basal"
        const val COLUMN_BASAL_AUTO        = "basal_auto"
        const val COLUMN_RESERVOIR         = "reservoir"
        const val COLUMN_BATTERY           = "battery"
        const val COLUMN_DELTA             = "delta"
        const val COLUMN_BATTERY_CHARGING  = "battery_charging"

        /**
         * Callers build resolver queries from this URI; query() does not inspect the uri, so every
         * request returns the same row.
         */
        fun readingUri(): Uri = BASE_URI

        // Leniwa inicjalizacja store
        @Volatile
        private lateinit var store: ReadingStore

        /**
         * Only the first call creates the store; later calls keep the existing instance, even when
         * they pass another context, and the application context is kept rather than the caller's.
         */
        fun ensureStore(context: Context) {
            if (!::store.isInitialized) {
                store = ReadingStore(context.applicationContext)
            }
        }
    }

    /**
     * Returns true without opening the database; the store is created later by ensureStore().
     */
    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        // Column names outside the known set are kept in the cursor but filled with null.
        val cols = projection ?: DEFAULT_PROJECTION
        ensureStore(context ?: return null)
        val db = store.readableDatabase

        // Pobierz 2 ostatnie niepuste rekordy — potrzebne do wyliczenia delty
        val cursor = db.rawQuery(SQL_SELECT_LAST_READINGS, null)
        cursor.use {
            // When no row has a non-null glucose value, the caller gets an empty cursor that still
            // has the requested columns.
            if (!it.moveToFirst()) return MatrixCursor(cols)

            val tsMs             = if (!it.isNull(0)) it.getLong(0) else null
            val glucose          = if (!it.isNull(1)) it.getInt(1) else null
            val trend            = if (!it.isNull(2)) it.getString(2) else null
            val roc              = if (!it.isNull(3)) it.getDouble(3) else null
            val iob              = if (!it.isNull(4)) it.getDouble(4) else null
            val basal            = if (!it.isNull(5)) it.getDouble(5) else null
            val basalAuto        = if (!it.isNull(6)) it.getInt(6) else null
            val reservoir        = if (!it.isNull(7)) it.getDouble(7) else null
            val battery          = if (!it.isNull(8)) it.getInt(8) else null
            val batteryCharging  = if (!it.isNull(9)) it.getInt(9) else null

            // Wylicz deltę między bieżącym a poprzednim odczytem
            val delta = if (it.moveToNext() && glucose != null && !it.isNull(1)) {
                // Delta is set only when a second row exists; for example, newest 120 and previous
                // 112 give 8, and with a single row delta stays null.
                val prevGlucose = it.getInt(1)
                glucose - prevGlucose
            } else null

            // The order mirrors the SELECT list, so each values index matches the cursor index it
            // was read from.
            val values = arrayOf<Any?>(
                tsMs, glucose, trend, roc, iob, basal, basalAuto,
                reservoir, battery, batteryCharging
            )
            return MatrixCursor(cols).apply {
                // Values are looked up by name, so the output column order follows the projection
                // rather than the SQL; delta comes from the computed value, not from the table.
                addRow(cols.map { when (it) {
                    COLUMN_TS_MS            -> values[0]
                    COLUMN_GLYCEMIA_MGDL    -> values[1]
                    COLUMN_TREND            -> values[2]
                    COLUMN_ROC              -> values[3]
                    COLUMN_IOB              -> values[4]
                    COLUMN_BASAL            -> values[5]
                    COLUMN_BASAL_AUTO       -> values[6]
                    COLUMN_RESERVOIR        -> values[7]
                    COLUMN_BATTERY          -> values[8]
                    COLUMN_BATTERY_CHARGING -> values[9]
                    COLUMN_DELTA            -> delta
                    else                    -> null
                }}.toTypedArray())
            }
        }
    }

    override fun getType(uri: Uri): String = "vnd.android.cursor.item/vnd.elbenex.reading"

    /**
     * Writes are ignored: insert returns null, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /**
     * Used when the caller passes a null projection; it adds the computed delta column to the
     * stored ones.
     */
    private val DEFAULT_PROJECTION = arrayOf(
        COLUMN_TS_MS, COLUMN_GLYCEMIA_MGDL, COLUMN_TREND, COLUMN_ROC,
        COLUMN_IOB, COLUMN_BASAL, COLUMN_BASAL_AUTO, COLUMN_RESERVOIR,
        COLUMN_BATTERY, COLUMN_BATTERY_CHARGING, COLUMN_DELTA
    )
}
