/*
 * Sends glucose and pump telemetry and diagnostic reports to a configurable server as JSON POSTs,
 * and reads back the latest family reading with a GET. Each public call first builds its target
 * through endpoint, which can append a URL-encoded family query. It then runs its blocking
 * HttpURLConnection work on Dispatchers.IO. Any Exception is caught: the uploads just return, and
 * fetchLatest returns null. Calls share no state, so they can run in any order.
 */
package pl.elbenex.mglycemia

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Wrapper nad HttpURLConnection dla endpointow serwera MGlycemia.
 *
 * Endpointy:
 *  - POST {server}/api/telemetry?family=CODE  wgrywa probe
 *  - GET  {server}/api/latest?family=CODE     pobiera ostatni odczyt rodziny
 *  - POST {server}/api/logs?family=CODE       wgrywa diagnostic report
 */
object TelemetryUploader {

    /** Buduje pelny URL z opcjonalnym family-scope param. */
    internal fun endpoint(serverUrl: String, path: String, familyCode: String?): String {
        val base = serverUrl.trim().removeSuffix("/") + path
        // A null or blank code adds no query. Otherwise the trimmed code is URL-encoded, so "a b"
        // becomes "?family=a+b".
        return if (familyCode.isNullOrBlank()) base
        else base + "?family=" + URLEncoder.encode(familyCode.trim(), "UTF-8")
    }

    /** Wgrywa telemetrie probe. Best-effort: blad nie blokuje UI. */
    suspend fun uploadTelemetry(
        serverUrl: String?,
        familyCode: String?,
        mgDl: Int,
        trend: String?,
        timestampMs: Long,
        iob: Float?,
        basalRate: Float?,
        reservoirUnits: Float?,
        batteryPercent: Int?,
        pumpModel: String?
    ) {
        // With no server configured the call does no network work and throws nothing.
        if (serverUrl.isNullOrBlank()) return // no-op gdy nie hostowane

        withContext(Dispatchers.IO) {
            try {
                val target = endpoint(serverUrl, "/api/telemetry", familyCode)
                val body = JSONObject().apply {
                    put("glucoseMgDl", mgDl)
                    // Optional fields are left out of the JSON rather than written as null, so the
                    // server only sees values that were supplied.
                    if (trend != null) put("trend", trend)
                    put("timestampMs", timestampMs)
                    if (iob != null) put("iob", iob)
                    if (basalRate != null) put("basalRate", basalRate)
                    if (reservoirUnits != null) put("reservoirUnits", reservoirUnits)
                    if (batteryPercent != null) put("batteryPercent", batteryPercent)
                    if (pumpModel != null) put("pumpModel", pumpModel)
                }
                val conn = (URL(target).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // Both timeouts are in milliseconds, so a silent server ends the upload after
                    // about 8 seconds per stage, and the catch below absorbs it.
                    connectTimeout = 8000
                    readTimeout = 8000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("User-Agent", "MGlycemiaAndroid/1.0-beta62")
                }
                conn.outputStream.bufferedWriter().use { it.write(body.toString()) }
                // Reading responseCode completes the exchange and waits for the server's reply.
                // The value is discarded, so an HTTP error status is treated like success.
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) {
                // Best-effort
            }
        }
    }

    /** Pobiera ostatni odczyt rodziny. Zwraca JSONObject lub null gdy blad. */
    suspend fun fetchLatest(serverUrl: String, familyCode: String?): JSONObject? =
        withContext(Dispatchers.IO) {
            try {
                val target = endpoint(serverUrl, "/api/latest", familyCode)
                val conn = (URL(target).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                    setRequestProperty("User-Agent", "MGlycemiaAndroid/1.0-beta62")
                }
                // inputStream throws for a 4xx or 5xx status, and the catch turns that into null.
                // A body that is not a JSON object also ends in null, through the JSONObject
                // constructor below.
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                JSONObject(text)
            } catch (_: Exception) {
                null
            }
        }

    /**
     * Wgrywa diagnostic report: zbiera Android logcat (ostatnie 500 linii) + log aplikacji
     * i wysyla do endpointu /api/logs jako JSON {deviceId, timestamp, report}.
     *
     * Best-effort: blad nie blokuje UI.
     */
    suspend fun uploadDiagnosticReport(
        context: Context,
        serverUrl: String?,
        familyCode: String?,
        appLog: String
    ) {
        // Unlike fetchLatest, a null or blank server is accepted here and simply skipped.
        if (serverUrl.isNullOrBlank()) return
        withContext(Dispatchers.IO) {
            try {
                val target = endpoint(serverUrl, "/api/logs", familyCode)
                val androidLogs = LogExport.collectLogcat(500)
                val fullReport = LogExport.buildReport(appLog, androidLogs)
                val body = JSONObject().apply {
                    // Build.MODEL is the device model name, so two phones of the same model send
                    // the same deviceId.
                    put("deviceId", Build.MODEL)
                    put("timestamp", System.currentTimeMillis())
                    put("report", fullReport)
                }
                val conn = (URL(target).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    // The timeouts are 10 seconds here, against 8 seconds in the telemetry upload
                    // and fetchLatest.
                    connectTimeout = 10000
                    readTimeout = 10000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("User-Agent", "MGlycemiaAndroid/1.0-beta62")
                }
                conn.outputStream.bufferedWriter().use { it.write(body.toString()) }
                // As in the telemetry upload, this waits for the reply and ignores its status.
                conn.responseCode
                conn.disconnect()
            } catch (_: Exception) {
                // Best-effort
            }
        }
    }
}
