/*
 * Keeps an install identity, an upload endpoint and log watermarks in private SharedPreferences,
 * and sends log batches to the endpoint as one sealed JSON POST. upload first calls identity,
 * which mints and stores an install id and bearer secret when either is missing. It then groups
 * the app log and logcat lines into batches, seals the plaintext JSON to DevLogKey and posts only
 * the sealed envelope. The delta helpers and cursor accessors let a caller drop already-sent lines
 * before upload and move the watermarks afterwards. upload moves no watermark itself, except that
 * minting a new identity resets the numeric cursor and clears the logcat watermark.
 */
package pl.elbenex.mglycemia.core.diagnostics

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pl.elbenex.mglycemia.BuildConfig
import pl.elbenex.mglycemia.core.family.FamilyCrypto
import timber.log.Timber

/**
 * Opt-in diagnostics uploader.
 *
 *  - A small per-device identity is minted on first upload and travels as
 *    `Authorization: Bearer <secret>`. The readable install id (g_<base64>) rides in the
 *    JSON body.
 *  - It POSTs the batch payload to the endpoint `POST /v1/logs`.
 *
 * Log surfaces (same pipeline):
 *  - **App log**, watermarked by `app_log_cursor`.
 *  - **logcat**, watermarked by `logcat_cursor`.
 *
 * The plaintext payload is sealed to the developer public key (DevLogKey) with
 * FamilyCrypto before it is sent; everything on the wire is sealed.
 */
object DiagnosticsUploader {
    private const val PREFS = "diagnostics_upload"
    private const val KEY_ENDPOINT = "endpoint"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_SECRET = "device_secret"
    private const val KEY_CURSOR = "log_cursor"              // numeric log cursor
    private const val KEY_LOGCAT_CURSOR = "logcat_cursor"   // logcat watermark
    private const val KEY_APP_LOG_CURSOR = "app_log_cursor" // app log watermark

    const val DEFAULT_ENDPOINT = "https://diagnostics.example"

    /** Max app-log chars into a single upload pass. */
    const val MAX_APP_LOG_CHARS_PER_PASS = 40_000

    /**
     * One SecureRandom instance supplies the bytes for both the secret and the install id.
     */
    private val random = SecureRandom()

    fun endpoint(context: Context): String =
        (prefs(context).getString(KEY_ENDPOINT, null)?.trim()?.ifEmpty { null } ?: DEFAULT_ENDPOINT)
            .removeSuffix("/")

    /**
     * Stored after trimming; an empty or blank value makes endpoint return DEFAULT_ENDPOINT on the
     * next read.
     */
    fun setEndpoint(context: Context, endpoint: String) {
        prefs(context).edit().putString(KEY_ENDPOINT, endpoint.trim()).apply()
    }

    /**
     * True once identity has minted and stored a secret; upload calls identity before building any
     * batch, so even an upload that later fails makes this true.
     */
    fun isConfigured(context: Context): Boolean =
        !prefs(context).getString(KEY_SECRET, null).isNullOrEmpty()

    fun cursor(context: Context): Int = prefs(context).getInt(KEY_CURSOR, 0)

    fun setCursor(context: Context, value: Int) {
        // Negative values are stored as 0, so cursor never returns a value below 0.
        prefs(context).edit().putInt(KEY_CURSOR, value.coerceAtLeast(0)).apply()
    }

    /** The last uploaded logcat line (logcat watermark), or null when none. */
    fun logcatCursor(context: Context): String? =
        prefs(context).getString(KEY_LOGCAT_CURSOR, null)?.takeIf { it.isNotEmpty() }

    fun setLogcatCursor(context: Context, line: String?) {
        val editor = prefs(context).edit()
        // A null, empty or blank line removes the key, so logcatCursor returns null and
        // deltaLogcat treats every line as new.
        if (line.isNullOrBlank()) editor.remove(KEY_LOGCAT_CURSOR) else editor.putString(KEY_LOGCAT_CURSOR, line)
        editor.apply()
    }

    /** The last uploaded app-log line (app log watermark), or null when none. */
    fun appLogCursor(context: Context): String? =
        prefs(context).getString(KEY_APP_LOG_CURSOR, null)?.takeIf { it.isNotEmpty() }

    fun setAppLogCursor(context: Context, line: String?) {
        val editor = prefs(context).edit()
        // Same rule as setLogcatCursor: a blank line clears the watermark, so deltaAppLog returns
        // the whole app log.
        if (line.isNullOrBlank()) editor.remove(KEY_APP_LOG_CURSOR) else editor.putString(KEY_APP_LOG_CURSOR, line)
        editor.apply()
    }

    /**
     * The never-uploaded app-log delta relative to [cursor]: the lines after its last
     * occurrence, or all lines when the cursor is null or not found.
     */
    fun deltaAppLog(lines: List<String>, cursor: String?): List<String> = deltaLogcat(lines, cursor)

    /** The never-uploaded delta relative to [cursor] (same semantics as deltaAppLog). */
    fun deltaLogcat(lines: List<String>, cursor: String?): List<String> {
        if (lines.isEmpty()) return emptyList()
        if (cursor == null) return lines
        // The last occurrence is used because log lines can repeat: with lines [a, b, a, c] and
        // cursor a the delta is [c], and a cursor equal to the final line gives an empty list.
        val idx = lines.lastIndexOf(cursor)
        // A cursor that is absent from lines yields every line. subList returns a view backed by
        // lines, not a copy.
        return if (idx >= 0) lines.subList(idx + 1, lines.size) else lines
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * URL-safe alphabet without padding or line breaks, so 32 bytes encode to 43 characters and 15
     * bytes to 20, both usable unescaped in a header and in JSON.
     */
    private fun encode(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    /**
     * 32 random bytes, later sent by upload as the bearer token.
     */
    private fun newSecret(): String = ByteArray(32).also(random::nextBytes).let(::encode)

    /** Readable install id, mirrored into the body. */
    private fun newInstallId(): String = "g_" + ByteArray(15).also(random::nextBytes).let(::encode)

    /**
     * Synchronized on the object, so two concurrent first uploads cannot each mint and store a
     * different identity.
     */
    @Synchronized
    internal fun identity(context: Context): Pair<String, String> {
        val p = prefs(context)
        val secret = p.getString(KEY_SECRET, null)
        val installId = p.getString(KEY_INSTALL_ID, null)
        // Both values must be present; if either one is missing, both are replaced together.
        if (!secret.isNullOrEmpty() && !installId.isNullOrEmpty()) return installId to secret
        val newId = newInstallId()
        val newSecret = newSecret()
        // A fresh identity also resets the numeric cursor to 0 and removes the logcat watermark,
        // so the next logcat delta starts from the full log.
        p.edit()
            .putString(KEY_INSTALL_ID, newId)
            .putString(KEY_SECRET, newSecret)
            .putInt(KEY_CURSOR, 0)
            .remove(KEY_LOGCAT_CURSOR)
            .apply()
        return newId to newSecret
    }

    /**
     * POST the app log + the logcat lines to `/v1/logs`, **sealed** to the developer public
     * key (see [DevLogKey]). Returns true on a 2xx response.
     */
    suspend fun upload(
        context: Context,
        appLog: String,
        logcatLines: List<String>,
        capturedAtMs: Long = System.currentTimeMillis(),
    ): Boolean = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val (installId, secret) = identity(context)
            // App batches are added before logcat ones, so take(8) drops logcat batches first when
            // the total exceeds eight.
            val batches = buildList {
                addAll(DiagnosticsPayload.batches("app", appLog.lineSequence().toList(), capturedAtMs))
                addAll(DiagnosticsPayload.batches("logcat", logcatLines, capturedAtMs))
            }.take(8)
            // With nothing to send, false is returned without opening a connection.
            if (batches.isEmpty()) return@withContext false

            // Always seal over plaintext JSON; the wire body is only the sealed blob.
            val plaintext = DiagnosticsPayload.json(installId, BuildConfig.VERSION_NAME, batches)
            val sealed = FamilyCrypto.sealToRecipient(
                DevLogKey.publicKeyset(), plaintext.toByteArray(Charsets.UTF_8), ""
            )
            val payload = DiagnosticsPayload.encryptedJson(installId, BuildConfig.VERSION_NAME, sealed, capturedAtMs)
            val bytes = payload.toByteArray(Charsets.UTF_8)
            // endpoint is read on every call, so a setEndpoint change applies to the next upload.
            conn = (URL("${endpoint(context)}/v1/logs").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer $secret")
                setRequestProperty("User-Agent", "MGlycemiaAndroid/${BuildConfig.VERSION_NAME}")
            }
            // use closes the output stream before responseCode is read, which completes the
            // request.
            conn.outputStream.use { it.write(bytes) }
            val code = conn.responseCode
            // Any 2xx status counts as success; every other status returns false with only the
            // code logged.
            if (code in 200..299) {
                Timber.i("diagnostics uploaded: %d bytes sealed, %d batches", bytes.size, batches.size)
                true
            } else {
                Timber.w("diagnostics upload rejected: HTTP %d", code)
                false
            }
        } catch (e: Exception) {
            // Only the exception class name is logged, never its message.
            Timber.w("diagnostics upload failed: %s", e.javaClass.simpleName)
            false
        } finally {
            // Runs on every path, including the early false return for empty batches, where conn
            // is still null.
            conn?.disconnect()
        }
    }
}
