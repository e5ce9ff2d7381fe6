/*
 * Abstracts a folder of backup documents that can be listed, created, and opened as byte streams.
 */
package pl.elbenex.mglycemia

import java.io.InputStream
import java.io.OutputStream

interface BackupFolder {
    fun list(): List<BackupDocument>
    fun create(name: String): BackupDocument
    fun read(document: BackupDocument): InputStream
    fun write(document: BackupDocument): OutputStream
}
