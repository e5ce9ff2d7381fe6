/*
 * Maintains two alternating backup slots so that a write never replaces the newest verified copy.
 * candidates parses the slot files and the legacy file, keeps the clean ones and orders them
 * newest first. write targets the other slot, exports with a strictly increasing timestamp, then
 * reads the file back and checks the parsed stamp and a SHA-256 digest.
 */
package pl.elbenex.mglycemia

import java.io.IOException
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/** Two-slot rotating backup writer. */
object BackupSlots {
    const val LEGACY_NAME = "minimed_backup.csv"
    val names = listOf("MGlikemia-backup-1.csv", "MGlikemia-backup-2.csv")
    val encryptedNames = listOf("MGlikemia-backup-1.mgbk1", "MGlikemia-backup-2.mgbk1")

    /** Verified restore candidates, newest valid first. */
    @Throws(IOException::class)
    fun candidates(folder: BackupFolder): List<VerifiedBackup> {
        // Duplicate names abort the call, since choosing a slot relies on names being unique.
        val files = folder.list().filter { it.name in names || it.name == LEGACY_NAME }
        requireUniqueNames(files)
        // Unreadable files are skipped; the legacy file passes at any version, slots only at
        // version 2, and a missing createdMs sorts last.
        return files.mapNotNull { file ->
            (try { folder.read(file).use { BackupCsv.read(it.reader(Charsets.UTF_8)) } } catch (e: IOException) { null })
                ?.takeIf { it.errors == 0 && (file.name == LEGACY_NAME || it.version == 2) }
                ?.let { VerifiedBackup(file, it) }
        }.sortedWith(compareByDescending<VerifiedBackup> { it.info.version }
            .thenByDescending { it.info.createdMs ?: Long.MIN_VALUE })
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun write(
        folder: BackupFolder,
        ownedIds: Set<String>,
        hadSuccess: Boolean,
        nowMs: Long,
        claim: (BackupDocument) -> Unit,
        export: (OutputStream, Long) -> Unit,
    ): Long {
        val existingSlots = folder.list().filter { it.name in names }
        requireUniqueNames(existingSlots)
        // Refuse to overwrite any slot this installation has not claimed.
        if (!existingSlots.all { it.id in ownedIds }) {
            throw IOException("Backup slot is not owned by this installation; restore the folder first")
        }
        val candidates = candidates(folder).filter { it.document.name in names }
        if (hadSuccess && candidates.isEmpty()) {
            throw IOException("No verified backup remains; select another folder or restore a valid copy")
        }
        // Replace the slot that does not hold the newest verified backup.
        val target = names.first { it != candidates.firstOrNull()?.document?.name }
        val document = existingSlots.find { it.name == target } ?: folder.create(target).also {
            if (it.name != target) throw IOException("Provider changed the backup filename"); claim(it)
        }
        val max = candidates.map { it.info.createdMs ?: 0L }.maxOrNull()
        // Keeps stamps strictly increasing: newest 1000 and now 900 gives 1001, so the new file
        // sorts first.
        val backupStamp = if (max != null && max >= nowMs) Math.addExact(max, 1L) else nowMs
        val writeDigest = MessageDigest.getInstance("SHA-256")
        DigestOutputStream(folder.write(document), writeDigest).use { export(it, backupStamp) }
        val writtenHash = writeDigest.digest(); val readBack = MessageDigest.getInstance("SHA-256")
        val check = DigestInputStream(folder.read(document), readBack).use {
            BackupCsv.read(it.reader(Charsets.UTF_8)) }
        // The read-back must parse cleanly, carry the new stamp and hash to the same bytes that
        // were written.
        if (!(check.version == 2 && check.createdMs == backupStamp && check.errors == 0 &&
            MessageDigest.isEqual(writtenHash, readBack.digest()))) throw IOException("Backup read-back verification failed")
        return backupStamp
    }

    @Throws(IOException::class)
    private fun requireUniqueNames(files: List<BackupDocument>) {
        if (files.map { it.name }.distinct().size != files.size) throw IOException("Duplicate backup filenames in folder")
    }
}
