/*
 * Builds the diagnostics upload bodies: log lines cut into batches, the plaintext JSON that is
 * sealed to DevLogKey, and the envelope JSON that carries only the sealed blob on the wire.
 */
package pl.elbenex.mglycemia.core.diagnostics

import org.json.JSONArray
import org.json.JSONObject

object DiagnosticsPayload {
    /** Lines per batch. */
    private const val MAX_LINES_PER_BATCH = 200

    /** Non-blank [lines] of one [kind] in batches of at most MAX_LINES_PER_BATCH; empty when none. */
    fun batches(kind: String, lines: List<String>, capturedAtMs: Long): List<LogBatch> =
        lines.filter { it.isNotBlank() }.chunked(MAX_LINES_PER_BATCH).map { LogBatch(kind, capturedAtMs, it) }

    /** Plaintext payload: install id, app version and every batch with its lines. */
    fun json(installId: String, version: String, batches: List<LogBatch>): String =
        JSONObject()
            .put("installId", installId)
            .put("appVersion", version)
            .put("batches", JSONArray(batches.map { batch ->
                JSONObject()
                    .put("kind", batch.kind)
                    .put("capturedAtMs", batch.capturedAtMs)
                    .put("lines", JSONArray(batch.lines))
            }))
            .toString()

    /** Wire body: the sealed (Base64 HPKE) plaintext payload beside the readable install id. */
    fun encryptedJson(installId: String, version: String, sealedB64: String, capturedAtMs: Long): String =
        JSONObject()
            .put("installId", installId)
            .put("appVersion", version)
            .put("capturedAtMs", capturedAtMs)
            .put("sealed", sealedB64)
            .toString()
}
