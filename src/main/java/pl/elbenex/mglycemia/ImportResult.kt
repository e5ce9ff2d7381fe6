/*
 * Counts of readings, events and other records that an import added, skipped or failed on.
 */
package pl.elbenex.mglycemia

data class ImportResult(
    val readingsImported: Int,
    val readingsSkipped: Int,
    val eventsImported: Int,
    val errors: Int,
    val historyRecordsImported: Int = 0,
    val appAlertsImported: Int = 0,
    val annotationsImported: Int = 0,
)
