/*
 * Keeps an automatic CSV backup of the reading store in a user-chosen document-tree folder, as
 * either plain rotating slots or encrypted slots, and restores from such a folder. Public folder
 * work runs through operation, which captures the generation counter, serialises work on one mutex
 * on the IO dispatcher and turns failures into the status flow's error. Backup requests go through
 * a conflated channel drained by one coroutine that waits out the throttle before calling
 * backupNow. Configuration lives in private shared preferences. disable bumps the generation, so
 * any operation started earlier fails checkGeneration and commits nothing.
 */
package pl.elbenex.mglycemia

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.provider.DocumentsContract
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.elbenex.mglycemia.core.backup.BackupCipher
import pl.elbenex.mglycemia.core.backup.BackupPasswordException
import pl.elbenex.mglycemia.core.backup.PasswordVault

internal class DurableBackup(context: Context, private val store: ReadingStore) {
    private val context = context.applicationContext
    /**
     * Keys used here are tree, label, owned, enabled, restored_slots, success, encrypted and
     * encrypt_round.
     */
    private val preferences = this.context.getSharedPreferences("durable_csv_backup", Context.MODE_PRIVATE)
    /**
     * Monitor guarding generation together with each preferences commit and state update, so
     * disable cannot slip between a generation check and the write it protects.
     */
    private val control = Any()
    /**
     * Held across suspensions, which synchronized cannot do, so only one selection, backup or
     * restore touches the folder at a time.
     */
    private val io = Mutex()
    /**
     * Only disable increments this; operations capture it at start and compare it through
     * checkGeneration.
     */
    private var generation = 0L
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated, so any number of requestBackup calls made while the worker is busy collapse into
     * one pending element.
     */
    private val requests = Channel<Unit>(Channel.CONFLATED)
    // One hour.
    private val throttle = BackupThrottle(3_600_000L)
    /**
     * Status starts enabled only if the flag is set and a tree URI is stored; lastSuccessMs is
     * null, not 0, when no success was ever saved.
     */
    private val mutableState = MutableStateFlow(
        BackupStatus(
            folderLabel = preferences.getString("label", null),
            lastSuccessMs = preferences.takeIf { it.contains("success") }?.getLong("success", 0),
            enabled = preferences.getBoolean("enabled", false) && preferences.getString("tree", null) != null,
            encrypted = preferences.getBoolean("encrypted", false)
        )
    )
    val state: StateFlow<BackupStatus> = mutableState.asStateFlow()

    init {
        scope.launch {
            for (request in requests) {
                if (!state.value.enabled) continue
                // backupNow records each attempt through throttle.attempted, so this delay spaces
                // backups by attempt time.
                delay(throttle.delayMs(SystemClock.elapsedRealtime()))
                // Drop requests that arrived during the delay; one backup covers them.
                while (requests.tryReceive().isSuccess);
                if (!state.value.enabled) continue
                // A CancellationException from checkGeneration means the configuration was
                // disabled and is ignored; ensureActive rethrows only if the scope itself is
                // cancelled.
                try { backupNow() } catch (_: CancellationException) {
                    currentCoroutineContext().ensureActive()
                } catch (_: Exception) {
                    // Other failures queue one retry while still enabled; that retry passes
                    // through the throttle delay again.
                    if (state.value.enabled) requests.trySend(Unit)
                }
            }
        }
        // Resumes automatic backups after construction when a folder is already configured.
        if (state.value.enabled) requestBackup()
    }

    suspend fun selectFolder(uri: Uri) = operation { configuration ->
        val folder = SafFolder(uri)
        val label = folder.label()
        // A non-empty folder is refused so existing files are never overwritten; the exception
        // maps to its own error message in operation.
        if (folder.list().isNotEmpty()) throw ExistingBackupFolderException()
        // Starts with an empty owned set, so only files this installation creates later count as
        // its slots.
        configure(uri, label, emptySet(), configuration)
        requestBackup()
    }

    suspend fun backupNow() = operation { configuration ->
        throttle.attempted(SystemClock.elapsedRealtime())
        if (state.value.encrypted) backupEncrypted(configuration) else backupCsvSlot(configuration)
    }

    private suspend fun backupCsvSlot(configuration: Long) {
        // Reading the tree under control with the enabled check keeps the pair consistent; a
        // disabled backup returns without error.
        val tree = synchronized(control) {
            if (!state.value.enabled) return
            preferences.getString("tree", null) ?: throw IOException("No backup folder selected")
        }
        val folder = SafFolder(Uri.parse(tree))
        val owned = preferences.getStringSet("owned", emptySet()).orEmpty().toMutableSet()
        // True when a success was already saved or the folder came from a restore, unless this
        // installation's encrypted slots, verified when written or restored, still remain: then a
        // first plain slot may follow them. Passed on to BackupSlots.write.
        val verified = (state.value.lastSuccessMs != null || preferences.getBoolean("restored_slots", false)) &&
            folder.list().none { it.name in BackupSlots.encryptedNames && it.id in owned }
        val backupTime = BackupSlots.write(
            folder, owned, verified, System.currentTimeMillis(),
            { document ->
                synchronized(control) {
                    // Each document id reported by write is added and committed under the
                    // generation check, so a disabled configuration records no ownership.
                    checkGeneration(configuration); owned += document.id
                    if (!preferences.edit().putStringSet("owned", owned.toSet()).commit()) throw IOException("Cannot save backup ownership")
                }
            },
            { output, time ->
                synchronized(control) { checkGeneration(configuration) }
                // The generation is checked just before the store exports into the slot.
                store.exportBackupCsv(output, time)
            })

        // An edit commits status only while the installation's current configuration still owns it.
        synchronized(control) {
            checkGeneration(configuration)
            // If the commit fails, the state stays unchanged and the IOException reaches
            // operation, which sets the error.
            if (!preferences.edit().putLong("success", backupTime).commit()) throw IOException("Cannot save backup status")
            mutableState.value = state.value.copy(lastSuccessMs = backupTime, error = null)
        }
    }

    // Exports the CSV to a cache file, encrypts it into the next rotating slot
    // and verifies the written slot by reading it back.
    private suspend fun backupEncrypted(configuration: Long) {
        val tree = synchronized(control) {
            if (!state.value.enabled) return
            preferences.getString("tree", null) ?: throw IOException("No backup folder selected")
        }
        // The password is read before the folder is touched, so a missing password fails without
        // writing anything.
        val password = PasswordVault.read(context)
            ?: throw IOException("Encryption password is missing; set it again")
        val folder = SafFolder(Uri.parse(tree))
        val owned = preferences.getStringSet("owned", emptySet()).orEmpty().toMutableSet()
        val encryptedSlots = folder.list().filter { it.name in BackupSlots.encryptedNames }
        // Any encrypted slot whose id was never recorded as owned aborts the whole backup rather
        // than being overwritten.
        for (slot in encryptedSlots) if (slot.id !in owned) {
            throw IOException("Backup slot is not owned by this installation; restore the folder first")
        }
        val round = preferences.getInt("encrypt_round", 0)
        // floorMod keeps the index in range for any round; for a list of three names, round 4
        // picks index 1.
        val slot = BackupSlots.encryptedNames[Math.floorMod(round, BackupSlots.encryptedNames.size)]
        val target = encryptedSlots.firstOrNull { it.name == slot } ?: folder.create(slot).also {
            // A provider may rename a new document on a name clash; a different name aborts before
            // anything is written.
            if (it.name != slot) throw IOException("Provider changed the backup filename")
            // Record ownership of the new slot before writing to it.
            synchronized(control) {
                owned += it.id
                if (!preferences.edit().putStringSet("owned", owned.toSet()).commit()) {
                    throw IOException("Cannot save backup ownership")
                }
            }
        }
        val now = System.currentTimeMillis()
        // The plaintext export is staged in the cache directory and deleted afterwards.
        val staging = File(context.cacheDir, "mglikemia-backup-plain.csv")
        try {
            // The export is stamped with now, which the read-back below compares against
            // createdMs.
            staging.outputStream().buffered().use { store.exportBackupCsv(it, now) }
            val ciphertext = BackupCipher.encrypt(staging.readBytes(), password)
            folder.write(target).use { it.write(ciphertext) }
            staging.delete()
            // Read-back verification against the exact backup time written above.
            val written = folder.read(target).use { input ->
                val plain = BackupCipher.decrypt(input.readBytes(), password)
                BackupCsv.read(InputStreamReader(ByteArrayInputStream(plain), Charsets.UTF_8))
            }
            // The slot counts as written only if it decrypts and parses as version 2, with no
            // invalid rows and the same creation time.
            if (written.version != 2 || written.errors != 0 || written.createdMs != now) {
                throw IOException("Backup read-back verification failed")
            }
            synchronized(control) {
                checkGeneration(configuration)
                // The round advances only after verification, so a failed write makes the next
                // backup retry the same slot.
                if (!preferences.edit().putInt("encrypt_round", round + 1).putLong("success", now).commit()) {
                    throw IOException("Cannot save backup status")
                }
                mutableState.value = state.value.copy(lastSuccessMs = now, error = null)
            }
        } finally {
            // Success deleted it already; failure removes plaintext residue.
            staging.delete()
        }
    }

    /**
     * Read under control so it is consistent with setEncryptionEnabled.
     */
    val encryptionEnabled: Boolean get() = synchronized(control) { state.value.encrypted }

    fun setEncryptionEnabled(enabled: Boolean): Boolean = synchronized(control) {
        val editor = preferences.edit().putBoolean("encrypted", enabled)
        // Enabling restarts rotation at the first encrypted slot; disabling drops the counter.
        if (enabled) editor.putInt("encrypt_round", 0) else editor.remove("encrypt_round")
        val saved = editor.commit()
        // State changes only when the commit succeeds, and the commit result is returned.
        if (saved) {
            mutableState.value = state.value.copy(encrypted = enabled, error = null)
        }
        saved
    }

    fun storeEncryptionPassword(password: CharArray): Boolean =
        PasswordVault.store(context, password)

    fun clearEncryptionPassword(): Boolean = PasswordVault.clear(context)

    /**
     * Runs outside operation and its mutex and configures nothing; it only lists the folder's
     * children with name, size and modification time.
     */
    suspend fun previewFolder(uri: Uri): List<BackupFilePreview> = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        require(DocumentsContract.isTreeUri(uri)) { "Choose a document tree" }
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(
            uri, DocumentsContract.getTreeDocumentId(uri)
        )
        resolver.query(children, arrayOf(
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED
        ), null, null, null)?.use { cursor ->
            buildList {
                // A null name becomes an empty string; null size or time stays null.
                while (cursor.moveToNext()) add(BackupFilePreview(
                    cursor.getString(0).orEmpty(),
                    cursor.takeUnless { it.isNull(1) }?.getLong(1),
                    cursor.takeUnless { it.isNull(2) }?.getLong(2)
                ))
            }
        } ?: throw IOException("Cannot read folder")
    }

    // The folder is configured only after the import finished without invalid rows.
    suspend fun restoreFromFolder(uri: Uri, password: CharArray? = null): ImportResult = operation { configuration ->
        val folder = SafFolder(uri)
        val label = folder.label()
        val encrypted = folder.list().filter { it.name in BackupSlots.encryptedNames }
        val decrypted = HashMap<BackupDocument, ByteArray>()
        // Encrypted slots take precedence: if any exist, plain slots are ignored and a password is
        // required.
        val selected = if (encrypted.isNotEmpty()) {
            val secret = password
                ?: throw BackupPasswordException(context.getString(R.string.backup_encrypted_password_required))
            // A slot that fails to read, decrypt or parse is dropped; if none survive, the same
            // password exception is raised as when no password was given.
            encrypted.mapNotNull { document ->
                runCatching {
                    val plain = BackupCipher.decrypt(folder.read(document).use { it.readBytes() }, secret)
                    decrypted[document] = plain
                    val info = BackupCsv.read(InputStreamReader(ByteArrayInputStream(plain), Charsets.UTF_8))
                    VerifiedBackup(document, info)
                }.getOrNull()
            }.sortedWith(compareByDescending<VerifiedBackup> { it.info.version }
                .thenByDescending { it.info.createdMs ?: Long.MIN_VALUE }).firstOrNull()
                ?: throw BackupPasswordException(context.getString(R.string.backup_encrypted_password_required))
        } else {
            BackupSlots.candidates(folder).firstOrNull()
                ?: throw IOException("No complete CSV backup in this folder")
        }
        // Checked before the import, which changes the store, so a disabled configuration does not
        // import.
        synchronized(control) { checkGeneration(configuration) }
        val result = (decrypted[selected.document]?.let(::ByteArrayInputStream) ?: folder.read(selected.document))
            .use(store::importBackupCsv)
        // When any row is invalid, configure is skipped, so the folder is not enabled for
        // automatic backup.
        if (result.errors != 0) throw IOException("Backup contains invalid rows; automatic backup was not enabled")
        // Every backup slot file in the restored folder becomes owned.
        val owned = folder.list()
            .filter { it.name in BackupSlots.names || it.name in BackupSlots.encryptedNames }
            .map { it.id }.toSet()
        // True whenever the selected file has any slot name; it makes backupCsvSlot treat the
        // folder as verified.
        val restoredSlot = selected.document.name in BackupSlots.names ||
            selected.document.name in BackupSlots.encryptedNames
        configure(uri, label, owned, configuration, restoredSlots = restoredSlot)
        // Encryption is switched on and stored, and the password is kept, so the backup requested
        // next, and those after a restart, take the encrypted path.
        if (selected.document.name in BackupSlots.encryptedNames) {
            password?.let { PasswordVault.store(context, it) }
            setEncryptionEnabled(true)
        }
        requestBackup()
        result
    }

    fun requestBackup() {
        // Does nothing while disabled; trySend on a conflated channel never suspends.
        if (state.value.enabled) requests.trySend(Unit)
    }

    fun disable() = synchronized(control) {
        // The generation is bumped before the commit, so in-flight operations are cancelled even
        // if saving the flag fails.
        generation++
        val saved = preferences.edit().putBoolean("enabled", false).commit()
        mutableState.value = state.value.copy(
            enabled = false,
            error = if (saved) null else context.getString(R.string.backup_backend_preferences_error)
        )
    }

    private fun configure(
        uri: Uri, label: String, owned: Set<String>, configuration: Long,
        restoredSlots: Boolean = false
    ) = synchronized(control) {
        // Under control with the generation check, so a disable issued while this operation ran
        // prevents the folder from being saved.
        checkGeneration(configuration)
        if (!preferences.edit().putString("tree", uri.toString()).putString("label", label)
                .putStringSet("owned", owned).putBoolean("enabled", true)
                .putBoolean("restored_slots", restoredSlots).remove("success").commit()) {
            throw IOException("Cannot save backup folder")
        }
        // Replaces the whole status with one built from label and enabled, keeping encryption.
        mutableState.value = BackupStatus(folderLabel = label, enabled = true, encrypted = state.value.encrypted)
    }

    private fun checkGeneration(configuration: Long) {
        if (generation != configuration) {
            // A CancellationException makes operation rethrow without setting an error and the
            // worker ignore it.
            throw CancellationException("Backup configuration was disabled")
        }
    }

    private suspend fun <T> operation(block: suspend (Long) -> T): T {
        // Captured before waiting on the mutex, so a disable while this call is queued also
        // cancels it.
        val configuration = synchronized(control) { generation }
        return withContext(Dispatchers.IO) { io.withLock {
            try {
                // Checked again once the mutex is held.
                synchronized(control) { checkGeneration(configuration) }
                block(configuration)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Errors are shown only if the configuration that failed is still current.
                synchronized(control) { if (generation == configuration) {
                    mutableState.value = state.value.copy(
                        error = when (error) {
                            is ExistingBackupFolderException ->
                                context.getString(R.string.backup_backend_existing_folder)
                            is BackupPasswordException -> error.message
                            is SecurityException ->
                                context.getString(R.string.backup_backend_permission_error)
                            else -> context.getString(R.string.backup_backend_io_error)
                        }
                    )
                } }
                throw error
            }
        } }
    }

    /**
     * Folder access on a document tree URI through the content resolver.
     */
    private inner class SafFolder(private val tree: Uri) : BackupFolder {
        private val resolver = context.contentResolver
        /**
         * Document URI of the tree root; require throws IllegalArgumentException for a URI that is
         * not a tree.
         */
        private val directory = require(DocumentsContract.isTreeUri(tree)) { "Choose a document tree" }.let {
            DocumentsContract.buildDocumentUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree)
            )
        }

        fun label(): String = resolver.query(
            directory,
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE),
            null, null, null
        )?.use {
            // The root must be a directory; a cursor with no row fails the same way.
            if (!it.moveToFirst() || it.getString(1) != DocumentsContract.Document.MIME_TYPE_DIR) {
                throw IOException("Not a directory")
            }
            it.getString(0) ?: "MGlikemia"
        } ?: throw IOException("Cannot read folder")

        override fun list(): List<BackupDocument> {
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(
                tree, DocumentsContract.getTreeDocumentId(tree)
            )
            return resolver.query(
                children,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null, null, null
            )?.use { cursor ->
                if (cursor.extras.getBoolean(DocumentsContract.EXTRA_LOADING, false)) {
                    throw IOException("Folder is still loading")
                }
                buildList {
                    while (cursor.moveToNext()) {
                        add(BackupDocument(cursor.getString(0), cursor.getString(1)))
                    }
                }
            } ?: throw IOException("Cannot enumerate folder")
        }

        @Throws(IOException::class)
        override fun create(name: String): BackupDocument {
            // Creates the document with the CSV MIME type.
            val created = DocumentsContract.createDocument(resolver, directory, "text/csv", name)
                ?: throw IOException("Cannot create backup")
            val id = DocumentsContract.getDocumentId(created)
            // The new id is looked up again through list; zero or several matches fail, and the
            // returned name is the provider's actual name, which backupEncrypted checks.
            return list().singleOrNull { it.id == id }
                ?: throw IOException("Created backup is not visible")
        }

        private fun uri(document: BackupDocument): Uri =
            DocumentsContract.buildDocumentUriUsingTree(tree, document.id)

        @Throws(IOException::class)
        override fun read(document: BackupDocument) = resolver.openInputStream(uri(document))
            ?: throw IOException("Cannot read backup")

        @Throws(IOException::class)
        override fun write(document: BackupDocument) =
            resolver.openOutputStream(uri(document), "wt") ?: throw IOException("Cannot open backup for writing")
    }
}
