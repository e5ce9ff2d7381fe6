/*
 * Sends one glucose reading to a remote server as a single-element JSON array, POSTed to
 * /api/v1/entries. uploadEntry checks the URL with isSecureUrl and fills the two trend fields from
 * toTrendNumber and toDirection. It sends the secret through sha1 unless the secret already looks
 * hashed. All network work runs on Dispatchers.IO, and every failure, including a thrown
 * exception, comes back as an UploadResult instead of propagating.
 */
package pl.elbenex.mglycemia

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import pl.elbenex.mglycemia.core.domain.model.CgmTrend

import timber.log.Timber

object NightscoutUploader {

    /**
     * ok is true only for a 2xx reply. httpCode stays null when no request was sent or the request
     * threw. insecureUrl marks an address refused for not being https.
     */
    data class UploadResult(
        val ok: Boolean,
        val httpCode: Int? = null,
        val insecureUrl: Boolean = false
    )

    fun isSecureUrl(url: String?): Boolean {
        val raw = url?.trim().orEmpty()
        if (!raw.startsWith("https://", ignoreCase = true)) return false
        return runCatching {
            val host = URL(raw).host
            !host.isNullOrBlank()
        }.getOrDefault(false)
    }

    suspend fun uploadEntry(
        serverUrl: String?,
        apiSecret: String?,
        mgDl: Int,
        trend: CgmTrend?,
        timestampMs: Long,
        deviceLabel: String = "MGlikemia-MiniMed"
    ): UploadResult = withContext(Dispatchers.IO) {
        val baseUrl = serverUrl?.trim().orEmpty()
        // A zero or negative reading is dropped before the URL check, so it never reports
        // insecureUrl.
        if (baseUrl.isBlank() || mgDl <= 0) return@withContext UploadResult(false)
        if (!isSecureUrl(baseUrl)) return@withContext UploadResult(false, insecureUrl = true)

        try {
            val endpoint = "${baseUrl.removeSuffix("/")}/api/v1/entries"
            // The same instant is sent twice: as epoch millis in date and as ISO-8601 UTC text in
            // dateString, e.g. 0 gives 1970-01-01T00:00:00Z.
            val dateString = DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(timestampMs))

            val entry = JSONObject().apply {
                put("sgv", mgDl)
                put("date", timestampMs)
                put("dateString", dateString)
                put("trend", toTrendNumber(trend))
                put("direction", toDirection(trend))
                put("device", deviceLabel)
                put("type", "sgv")
            }
            val payload = JSONArray().put(entry)

            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
                if (!apiSecret.isNullOrBlank()) {
                    val secret = apiSecret.trim()
                    // 40 znaków szesnastkowych traktujemy jako gotowy skrót SHA-1.
                    val looksHashed = secret.length == 40 && secret.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
                    // A plain secret is sent as its lowercase SHA-1 hex. A 40-character hex input
                    // passes through unchanged and keeps its case.
                    val headerSecret = if (looksHashed) secret else sha1(secret)
                    setRequestProperty("api-secret", headerSecret)
                }
            }

            // Reading responseCode completes the request and waits for the status line, bounded by
            // the 10 s read timeout. The connection is released whether this succeeds or throws.
            val code = try {
                connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                    writer.write(payload.toString())
                }
                connection.responseCode
            } finally {
                connection.disconnect()
            }

            val ok = code in 200..299
            if (ok) {
                Timber.d("Nightscout: pomyślnie wysłano odczyt %d mg/dL (HTTP %d)", mgDl, code)
            } else {
                Timber.w("Nightscout: serwer zwrócił błąd HTTP %d", code)
            }
            UploadResult(ok, code)
        } catch (e: Exception) {
            Timber.w(e, "Nightscout: nieudana próba wysyłki")
            UploadResult(false)
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so the result is always 40 characters. A
     * negative byte still formats unsigned, e.g. -1 gives ff.
     */
    fun sha1(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun toDirection(trend: CgmTrend?): String = when (trend) {
        null, CgmTrend.UNKNOWN -> "NONE"
        CgmTrend.DOUBLE_UP -> "DoubleUp"
        CgmTrend.SINGLE_UP -> "SingleUp"
        CgmTrend.FORTY_FIVE_UP -> "FortyFiveUp"
        CgmTrend.FLAT -> "Flat"
        CgmTrend.FORTY_FIVE_DOWN -> "FortyFiveDown"
        CgmTrend.SINGLE_DOWN -> "SingleDown"
        CgmTrend.DOUBLE_DOWN -> "DoubleDown"
    }

    /**
     * The codes run from 1 (DoubleUp) to 7 (DoubleDown) in the same order as toDirection. null and
     * UNKNOWN map to 0 here and to "NONE" there.
     */
    fun toTrendNumber(trend: CgmTrend?): Int = when (trend) {
        null, CgmTrend.UNKNOWN -> 0
        CgmTrend.DOUBLE_UP -> 1
        CgmTrend.SINGLE_UP -> 2
        CgmTrend.FORTY_FIVE_UP -> 3
        CgmTrend.FLAT -> 4
        CgmTrend.FORTY_FIVE_DOWN -> 5
        CgmTrend.SINGLE_DOWN -> 6
        CgmTrend.DOUBLE_DOWN -> 7
    }
}
