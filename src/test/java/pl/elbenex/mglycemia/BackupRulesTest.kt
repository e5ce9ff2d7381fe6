/*
 * The rules folder backup rests on: the v2 CSV format (round trip, checksum, column checks), the
 * two verified slots, and the password cipher. Plain JUnit; no Android needed.
 */
package pl.elbenex.mglycemia

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.elbenex.mglycemia.core.backup.BackupCipher
import pl.elbenex.mglycemia.core.backup.BackupPasswordException
import pl.elbenex.mglycemia.core.domain.model.HistoryLogRecord

/**
 * Plain JUnit: BackupCsv, BackupSlots and BackupCipher are exercised on in-memory streams.
 */
class BackupRulesTest {

    /**
     * Has one row of each BackupRow kind. r2 has every optional field null, which tests empty
     * cells. The event text has a comma and quotes, which tests CSV quoting.
     */
    private val rows = listOf(
        BackupRow.Reading("r1", ReadingRow(1_000L, 100, "UP", -1.5, 2.25f, 0.8f, true, 150.5f, 64, false)),
        BackupRow.Reading("r2", ReadingRow(2_000L, null, null, null, null, null, null, null, null, null, outOfRange = true)),
        BackupRow.Event(EventRow(7, 1_500L, 3, "Bolus 2,5 U \"meal\"")),
        BackupRow.History(StoredHistoryRecord("pump-1", HistoryLogRecord(42, "AAEC", 9, 123_456L))),
        BackupRow.Alert(AppAlertRow("a1", 1_800L, 62, "Low")),
        BackupRow.Annotation(AnnotationRow(5, 1_900L, "meal", "pasta", 1_950L)),
    )

    /**
     * Encodes the rows with the given creation stamp. finish() ends the file; the checks below
     * show that a read fails once the trailing lines are cut off.
     */
    private fun csv(createdMs: Long, rows: List<BackupRow> = this.rows) = ByteArrayOutputStream().also { out ->
        BackupCsv.Encoder(out.writer(), createdMs).apply { rows.forEach(::write); finish() }
    }.toString(Charsets.UTF_8)

    /**
     * Passes each decoded row to the callback and returns the file info: version, creation stamp
     * and checksum.
     */
    private fun read(text: String, into: MutableList<BackupRow> = mutableListOf()) =
        BackupCsv.read(text.reader()) { into += it }

    /**
     * Gives the message of whatever block throws, or null when it succeeds.
     */
    private fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun csvBackupRoundTripsEveryRowKindAndRejectsModifiedOrMalformedFiles() {
        val text = csv(5_000L)
        val back = mutableListOf<BackupRow>()
        val info = read(text, back)
        assertEquals(rows, back)
        assertEquals(2, info.version)
        assertEquals(5_000L, info.createdMs)
        // The checksum is written as 64 lowercase hex digits.
        assertTrue(info.checksum!!.matches(Regex("[0-9a-f]{64}")))
        val header = text.lines().first().split(",")
        val reading = text.lines()[2].split(",")
        assertEquals("-1.5", reading[header.indexOf("roc_mgdl_min")])
        assertEquals("2.25", reading[header.indexOf("iob_u")])
        // glucose_mmol is not a field of the row. It is derived from 100 mg/dL and written with
        // two decimals.
        assertEquals("5.55", reading[header.indexOf("glucose_mmol")])

        // Changing one value no longer matches the checksum.
        assertEquals("Incomplete or modified backup", failure { read(text.replace(",100,", ",101,")) })
        assertEquals("Missing backup footer", failure { read(text.lines().dropLast(2).joinToString("\n")) })
        // Column names are compared without regard to case, so EPOCH_MS duplicates epoch_ms.
        assertEquals("Duplicate CSV columns", failure { read("epoch_ms,glucose_mgdl,EPOCH_MS\n1,2,3\n") })
        assertEquals("Unsupported backup columns", failure { read(text.replaceFirst("iob_u", "iob")) })
    }

    /** A backup folder in memory; [damage] changes what a write stores. */
    private class MemoryFolder(var damage: (ByteArray) -> ByteArray = { it }) : BackupFolder {
        // The linked map keeps creation order. create() stores an empty file. A write is stored
        // only on close() and passes through damage, so a read-back sees the damaged bytes.
        val files = linkedMapOf<BackupDocument, ByteArray>()
        override fun list() = files.keys.toList()
        override fun create(name: String) = BackupDocument("id-$name", name).also { files[it] = ByteArray(0) }
        override fun read(document: BackupDocument) = ByteArrayInputStream(files.getValue(document))
        override fun write(document: BackupDocument): OutputStream = object : ByteArrayOutputStream() {
            override fun close() { files[document] = damage(toByteArray()) }
        }
    }

    @Test
    fun slotsAlternateVerifyTheirReadBackAndKeepTheNewestCopy() {
        val folder = MemoryFolder()
        val owned = mutableSetOf<String>()
        // The onCreate callback records each new document id as owned. That is what lets later
        // writes reuse a slot.
        fun write(now: Long, hadSuccess: Boolean = true) = BackupSlots.write(folder, owned, hadSuccess, now, { owned += it.id },
            { out, stamp -> out.write(csv(stamp).toByteArray()) })

        // With no earlier success and no owned slot, the first write still creates a slot, and the
        // call returns the stamp it wrote.
        assertEquals(1_000L, write(1_000L, hadSuccess = false))
        assertEquals(2_000L, write(2_000L))
        // A clock behind the newest backup still gives a newer stamp; the older slot is replaced.
        assertEquals(2_001L, write(1_500L))
        assertEquals(listOf("MGlikemia-backup-1.csv" to 2_001L, "MGlikemia-backup-2.csv" to 2_000L),
            BackupSlots.candidates(folder).map { it.document.name to it.info.createdMs })

        // A copy that is not stored as written fails, and the newest verified copy stays first.
        folder.damage = { bytes -> String(bytes).replace(",100,", ",101,").toByteArray() }
        // The damaged copy fails its read-back check with an IOException. That slot is then no
        // longer a candidate.
        assertTrue(runCatching { write(3_000L) }.exceptionOrNull() is IOException)
        assertEquals(listOf(2_001L), BackupSlots.candidates(folder).map { it.info.createdMs })

        // Slots this installation does not own are never overwritten.
        assertEquals("Backup slot is not owned by this installation; restore the folder first",
            failure { BackupSlots.write(folder, emptySet(), true, 4_000L, {}, { _, _ -> }) })
    }

    @Test
    fun cipherOpensOnlyWithItsPasswordAndRefusesShortPasswords() {
        val plain = csv(1L).toByteArray()
        val blob = BackupCipher.encrypt(plain, "long enough".toCharArray())
        // isEncrypted tells the ciphered blob apart from the plain CSV bytes.
        assertTrue(BackupCipher.isEncrypted(blob) && !BackupCipher.isEncrypted(plain))
        assertArrayEquals(plain, BackupCipher.decrypt(blob, "long enough".toCharArray()))
        // A change of case in one letter is enough to make the password wrong.
        assertEquals("Wrong password or damaged file",
            failure { BackupCipher.decrypt(blob, "long enougH".toCharArray()) })
        // Changing the last byte makes decryption fail even with the right password.
        blob[blob.size - 1] = (blob.last() + 1).toByte()
        assertTrue(runCatching { BackupCipher.decrypt(blob, "long enough".toCharArray()) }.exceptionOrNull() is BackupPasswordException)
        // The ten characters of "short   pw" are refused, while the eleven of "long enough" are
        // accepted.
        assertTrue(runCatching { BackupCipher.encrypt(plain, "short   pw".toCharArray()) }.exceptionOrNull() is IllegalArgumentException)
    }
}
