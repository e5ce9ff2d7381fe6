/*
 * Value pairing a file name with a nullable size in bytes and modification time.
 */
package pl.elbenex.mglycemia

data class BackupFilePreview(val name: String, val sizeBytes: Long?, val modifiedMs: Long?)
