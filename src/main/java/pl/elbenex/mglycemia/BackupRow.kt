/*
 * Sealed set of row kinds, so a when over BackupRow needs no else branch.
 */
package pl.elbenex.mglycemia

sealed interface BackupRow {
    /**
     * Only Reading carries an id beside its payload, and that id may be null.
     */
    data class Reading(val id: String?, val value: ReadingRow) : BackupRow
    data class Alert(val value: AppAlertRow) : BackupRow
    data class History(val value: StoredHistoryRecord) : BackupRow
    data class Event(val value: EventRow) : BackupRow
    data class Annotation(val value: AnnotationRow) : BackupRow
}
