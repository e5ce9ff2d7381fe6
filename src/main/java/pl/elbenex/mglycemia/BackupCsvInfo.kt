/*
 * Value holding an integer version, a nullable creation time and checksum, and an error count.
 */
package pl.elbenex.mglycemia

data class BackupCsvInfo(val version: Int, val createdMs: Long?, val checksum: String?, val errors: Int)
