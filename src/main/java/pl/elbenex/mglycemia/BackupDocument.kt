/*
 * Names one document in a backup folder by its provider id and display name.
 */
package pl.elbenex.mglycemia

data class BackupDocument(val id: String, val name: String)
