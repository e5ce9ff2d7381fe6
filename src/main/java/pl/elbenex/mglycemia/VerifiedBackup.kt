/*
 * Pairs a backup document with its CSV info in one value.
 */
package pl.elbenex.mglycemia

data class VerifiedBackup(val document: BackupDocument, val info: BackupCsvInfo)
