/*
 * Folder backup and restore as a user runs them from Settings, with the documents-provider and
 * keystore stand-ins (stubs/backup) as the host's folder picker and AndroidKeyStore. The tests run
 * in name order: b_ writes the encrypted folder that c_, a fresh install, restores and backs up to
 * again after a restart.
 */
package pl.elbenex.mglycemia

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import pl.elbenex.mglycemia.core.backup.BackupCipher
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs
import stubs.backup.FolderDocumentsProvider
import stubs.backup.MemoryKeyStoreProvider

/**
 * Runs folder backup and restore the way a user does from Settings, with FolderDocumentsProvider
 * answering the folder picker from directories under FOLDERS and MemoryKeyStoreProvider installed
 * before each test. Tests run in name order: a_ uses "used" and "plain", b_ leaves the encrypted
 * folder "encrypted" on disk, and c_ starts with no readings and restores from it. Each step acts
 * through semantics nodes, clicks or dialogs, then polls backupStatus in the controller's state
 * with waitFor. Backups are checked by parsing slot files back into BackupRow lists with BackupCsv
 * and comparing them with the ReadingStore's own export.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class FolderBackupTest {

    private val app = RuntimeEnvironment.getApplication() as PumpApp
    private lateinit var docs: FolderDocumentsProvider
    private lateinit var activity: PumpDashboardActivity

    @Before
    fun host() {
        MemoryKeyStoreProvider.install()
        // Keeps the provider so pick can turn a folder name into its tree URI.
        docs = FolderDocumentsProvider.install(FOLDERS)
        RiskNotice.accept(app)
        OnboardingPrefs.setDone(app)
        // Marks the update check as just done so it does not run during the test.
        app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", System.currentTimeMillis()).commit()
    }

    @After
    fun close() {
        StartUi.close()
        // Turns off the demo pump a test may have left on, so it stops adding readings.
        app.controller.setVirtualPump(false)
    }

    @Test
    fun a_chooseFolderThenBackUpNowTileAndNewReadingsWriteAgain() {
        seed()
        openSettings()
        // A folder that already holds a file must be refused as a backup target.
        File(FOLDERS, "used").apply { deleteRecursively(); mkdirs() }.resolve("notes.txt").writeText("x")
        pick("used")
        waitFor("refusal") { shown(app.getString(R.string.backup_backend_existing_folder)) }

        // Deleted first, so the first backup creates the folder and writes only the first slot.
        val folder = File(FOLDERS, "plain").apply { deleteRecursively() }
        pick("plain")
        waitFor("first backup") { status().lastSuccessMs != null }
        assertEquals(listOf(SLOTS[0]), folder.list()!!.toList())
        assertEquals(storeRows(), rowsOf(File(folder, SLOTS[0]).readBytes()))
        // The seeded readings are all in the store before the first backup compares against it.
        assertEquals(SEED.size, storeRows().count { it is BackupRow.Reading })
        assertTrue(Screen.texts().contains("plain") && !shown(app.getString(R.string.backup_folder_never)))

        val first = status().lastSuccessMs
        Screen.click(app.getString(R.string.backup_folder_now))
        val now = waitForNewBackup(folder, first)
        // A second backup goes to the second slot rather than overwriting the first.
        assertTrue(File(folder, SLOTS[1]).exists())

        // The quick-settings tile: the system unbinds it right after the tap. (Robolectric's
        // Service.onDestroy fails for a TileService after the tile's own onDestroy has run.)
        Robolectric.buildService(BackupTileService::class.java).create().get().apply { onClick(); runCatching { onDestroy() } }
        val tile = waitForNewBackup(folder, now)

        // New readings (the demo pump) back up once the hour since the last backup has passed...
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61))
        app.controller.setVirtualPump(true)
        val automatic = waitForNewBackup(folder, tile)
        assertEquals(storeRows(), rowsOf(newestSlot(folder).readBytes()))
        // ...and not again within that hour.
        app.controller.setVirtualPump(false)
        app.controller.setVirtualPump(true)
        // Restarting the pump yields new readings; after two seconds the last success must be
        // unchanged, since the hour has not passed again.
        Thread.sleep(2_000)
        assertEquals(automatic, status().lastSuccessMs)

        Screen.click(app.getString(R.string.backup_folder_disable))
        waitFor("disabled") { shown(app.getString(R.string.backup_folder_disabled)) }
        // Called directly on the controller to show that a disabled folder backup writes nothing.
        runBlocking { app.controller.backupNow() }
        assertEquals(automatic, status().lastSuccessMs)
    }

    @Test
    fun b_encryptedAndScheduledBackupsWriteMgbk1SlotsUntilEncryptionIsOff() {
        seed()
        openSettings()
        typeInto(app.getString(R.string.backup_encryption_password_label), "short")
        toggle(app.getString(R.string.backup_encryption_title))
        // The five-character password "short" is refused and encryption stays off.
        waitFor("refused password") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.backup_encryption_failed) }
        typeInto(app.getString(R.string.backup_encryption_password_label), PASSWORD)
        toggle(app.getString(R.string.backup_encryption_title))
        waitFor("encryption on") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.backup_encryption_on) }

        val folder = File(FOLDERS, "encrypted").apply { deleteRecursively() }
        pick("encrypted")
        // With null, any successful backup counts.
        val first = waitForNewBackup(folder, null)
        Screen.click(app.getString(R.string.backup_folder_now))
        val encrypted = waitForNewBackup(folder, first)
        val slot = File(folder, ENCRYPTED_SLOTS[0]).readBytes()
        // An encrypted slot does not parse as CSV, but decrypting it with the password gives the
        // store's rows.
        assertTrue(runCatching { rowsOf(slot) }.exceptionOrNull() is IOException)
        assertEquals(storeRows(), rowsOf(BackupCipher.decrypt(slot, PASSWORD.toCharArray())))

        // The daily backup: its alarm goes to DailyBackupReceiver, which runs it and sets the next.
        toggle(app.getString(R.string.backup_schedule_label))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun dailyAlarms() = alarms.scheduledAlarms
            .filter { it.operation?.let(::shadowOf)?.savedIntent?.action == DailyBackupReceiver.ACTION_DAILY_BACKUP }
        dailyAlarms().single().operation!!.send()
        waitForNewBackup(folder, encrypted)
        assertTrue(File(folder, ENCRYPTED_SLOTS[1]).exists())
        // After the receiver has run, exactly one daily alarm is set again.
        assertEquals(1, dailyAlarms().size)

        // Encryption off: a plain, readable slot follows the encrypted ones, though none was written before.
        toggle(app.getString(R.string.backup_encryption_title))
        waitFor("encryption off") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.backup_encryption_off) }
        val scheduled = status().lastSuccessMs
        Screen.click(app.getString(R.string.backup_folder_now))
        waitForNewBackup(folder, scheduled)
        // Turning encryption off writes to the plain slot names, so the first plain slot appears
        // after the encrypted ones.
        assertEquals(storeRows(), rowsOf(File(folder, SLOTS[0]).readBytes()))
    }

    @Test
    fun c_freshInstallRestoresEncryptedFolderWithPassword() {
        openSettings()
        restoreWith("a wrong password")
        waitFor("wrong password message") { shown(app.getString(R.string.backup_encrypted_password_required)) }
        // A wrong password restores nothing.
        assertEquals(0, storeRows().count { it is BackupRow.Reading })

        restoreWith(PASSWORD)
        // The restored message must report SEED.size readings and zero for each of the other three
        // counts.
        val restored = app.getString(R.string.backup_folder_restored, SEED.size, 0, 0, 0)
        waitFor("restored counts") { shown(restored) }
        assertEquals(SEED, storeRows().filterIsInstance<BackupRow.Reading>().map { it.value })
        // The folder is the backup target again, and its next (encrypted) backup succeeds.
        waitFor("backup after restore") { status().lastSuccessMs != null }
        // After restore the folder "encrypted" is the enabled, encrypted target, and its last
        // success time comes from the backup that follows.
        assertEquals(BackupStatus("encrypted", status().lastSuccessMs, null, enabled = true, encrypted = true), status())

        // After a process restart encryption is still on: the backup at start and Back up now write .mgbk1 slots.
        val afterRestore = status().lastSuccessMs
        close()
        // Closes the UI first, then restarts the process, so the settings below come from stored
        // state.
        StartUi.restartProcess()
        openSettings()
        val atStart = waitForNewBackup(File(FOLDERS, "encrypted"), afterRestore)
        assertTrue(status().encrypted)
        Screen.click(app.getString(R.string.backup_folder_now))
        val now = waitForNewBackup(File(FOLDERS, "encrypted"), atStart)
        // Decrypts both encrypted slots and keeps only the one whose createdMs equals the newest
        // success time.
        val slot = ENCRYPTED_SLOTS.map { BackupCipher.decrypt(File(FOLDERS, "encrypted/$it").readBytes(), PASSWORD.toCharArray()) }
            .single { BackupCsv.read(it.inputStream().reader()).createdMs == now }
        assertEquals(storeRows(), rowsOf(slot))
    }

    // --- helpers ---

    private fun seed() = ReadingStore(app).use { store -> SEED.forEach(store::insertReading) }

    /**
     * Read fresh each call from the controller's current state.
     */
    private fun status() = app.controller.state.value.backupStatus

    private fun storeRows(): List<BackupRow> =
        java.io.ByteArrayOutputStream().also { out -> ReadingStore(app).use { it.exportBackupCsv(out, 0L) } }.toByteArray().let(::rowsOf)

    private fun rowsOf(bytes: ByteArray): List<BackupRow> =
        mutableListOf<BackupRow>().also { rows -> BackupCsv.read(bytes.inputStream().reader()) { rows += it } }

    private fun newestSlot(folder: File) = SLOTS.map { File(folder, it) }.filter { it.exists() }
        .maxBy { BackupCsv.read(it.reader()).createdMs!! }

    /** Waits for a backup newer than [previous]; returns its time. */
    private fun waitForNewBackup(folder: File, previous: Long?): Long {
        // Any non-null time different from previous counts; it need not be larger.
        waitFor("a new backup in $folder") { status().lastSuccessMs.let { it != null && it != previous } }
        return status().lastSuccessMs!!
    }

    private fun shown(text: String) = Screen.texts().any { text in it }

    private fun openSettings() {
        activity = StartUi.launch().get()
        // The settings tab is found by its content description, taking the last match.
        node(last = true) { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(app.getString(R.string.nav_settings)) == true }
            .let(::click)
    }

    /** Settings → folder button → disclosure → picker answered with [path]'s tree. */
    private fun pick(path: String, button: Int = R.string.backup_folder_enable) {
        Screen.click(app.getString(button))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screen.idle()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The picker must be a document-tree request before it is answered.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val grant = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        // Answers with the folder's tree URI and read, write and persistable grants, as the system
        // picker would.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(docs.treeUri(path)).addFlags(grant))
        Screen.idle()
    }

    /** Restore from folder → "encrypted" → its password → the preview, which lists every file → Restore. */
    private fun restoreWith(password: String) {
        pick("encrypted", R.string.backup_folder_restore)
        waitFor("password prompt") { ShadowDialog.getLatestDialog()?.isShowing == true && shown(app.getString(R.string.backup_encrypted_password_required_title)) }
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        // The prompt is an AlertDialog view, so its single EditText is found by walking the
        // dialog's view tree rather than semantics.
        views(prompt.window!!.decorView).filterIsInstance<EditText>().single().setText(password)
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val files = File(FOLDERS, "encrypted").list()!!.sorted()
        waitFor("preview") { files.all { shown(it) } }
        val texts = Screen.texts()
        // The text after each file name must start with a digit and contain "B · " then another
        // digit, e.g. "512 B · 3".
        files.forEach { name -> assertTrue(texts[texts.indexOf(name) + 1].matches(Regex("\\d.*B · .*\\d.*"))) }
        // The restore confirmation is the last node with exactly that text.
        click(node(last = true) { it.config.getOrNull(SemanticsProperties.Text)?.joinToString()?.equals(app.getString(R.string.backup_restore_confirm)) == true })
    }

    private fun typeInto(label: String, text: String) {
        val field = near(label) { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        Screen.idle()
    }

    private fun toggle(label: String) = click(near(label) { SemanticsProperties.ToggleableState in it.config })

    /** The node with [label]'s text itself, an ancestor, or the first node after it matching [test]. */
    private fun near(label: String, test: (SemanticsNode) -> Boolean): SemanticsNode {
        val all = nodes().toList()
        // Finds the first node whose joined text equals the label exactly.
        val at = all.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == label }
        check(at >= 0) { "no '$label' in ${Screen.texts()}" }
        // Tries the label node and its ancestors first; failing that, the first node at or after
        // it in traversal order that passes test.
        return generateSequence(all[at]) { it.parent }.firstOrNull(test) ?: all.drop(at).first(test)
    }

    private fun node(last: Boolean = false, test: (SemanticsNode) -> Boolean) =
        nodes().filter(test).let { if (last) it.last() else it.first() }

    private fun click(node: SemanticsNode) {
        // Uses the nearest node, itself or an ancestor, with OnClick; firstNotNullOf throws if
        // none has one.
        generateSequence(node) { it.parent }.firstNotNullOf { it.config.getOrNull(SemanticsActions.OnClick) }.action!!()
        Screen.idle()
    }

    private fun nodes(): Sequence<SemanticsNode> {
        Screen.idle()
        // Sequences are lazy and walk the tree again for each consumer, which is why near copies
        // them into a list first.
        fun all(node: SemanticsNode): Sequence<SemanticsNode> = sequenceOf(node) + node.children.asSequence().flatMap(::all)
        return Screen.roots().asSequence().flatMap(::views).filterIsInstance<ViewRootForTest>()
            .flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun views(view: View): Sequence<View> = sequenceOf(view) +
        ((view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    private fun waitFor(what: String, timeoutMs: Long = 20_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            // On timeout the message adds the backup status and screen texts containing "ackup" or
            // "older", to show backup and folder lines.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; ${status()}; ${Screen.texts().filter { "ackup" in it || "older" in it }}" }
            Screen.idle(); Thread.sleep(50)
        }
    }

    companion object {
        /**
         * A relative path under the working directory, so folders persist from one test to the
         * next.
         */
        val FOLDERS = File("target/backup-stub")
        const val PASSWORD = "correct horse"
        val SLOTS = BackupSlots.names
        val ENCRYPTED_SLOTS = BackupSlots.encryptedNames
        /**
         * Twelve readings five minutes (300_000 ms) apart with values 100 + 7·i, so the last, i =
         * 11, is 177.
         */
        val SEED = (0 until 12).map {
            ReadingRow(1_700_000_000_000L + it * 300_000L, 100 + it * 7, "FLAT", 0.5, 1.25f, 0.8f, true, 120f, 80, false)
        }
    }
}
