// Stand-in for the developer's diagnostics collector (not available here): the endpoint DiagnosticsUploader posts to.
/*
 * POST /v1/logs takes the sealed envelope {installId, appVersion, capturedAtMs, sealed}. The bearer
 * token an install first sends is kept for its install id, and a later different token is refused
 * (403); no token is 401. The sealed blob is opened with the private half of DevLogKey (Tink HPKE,
 * empty associated data); a blob that does not open, or whose install id differs from the
 * envelope's, is refused (400). Each opened batch is kept with its install id and app version
 * and printed to the console.
 */
package stubs.diagnostics

import com.google.crypto.tink.HybridDecrypt
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.TinkJsonProtoKeysetFormat
import com.google.crypto.tink.hybrid.HybridConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import org.json.JSONObject

class DiagnosticsCollector(privateKeysetJson: String, port: Int = 0) {

    private val opener: HybridDecrypt = HybridConfig.register().let {
        TinkJsonProtoKeysetFormat.parseKeyset(privateKeysetJson, InsecureSecretKeyAccess.get())
            .getPrimitive(HybridDecrypt::class.java)
    }
    private val tokens = HashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress(port), 0)

    /** Opened batches ({kind, capturedAtMs, lines} plus installId and appVersion), in arrival order. */
    val batches: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    val port: Int get() = server.address.port

    fun start(): DiagnosticsCollector {
        server.createContext("/v1/logs") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            val token = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            val envelope = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val installId = envelope.getString("installId")
            when {
                ex.requestMethod != "POST" -> 405 to "method_not_allowed"
                token.isNullOrBlank() -> 401 to "unauthorized"
                tokens.getOrPut(installId) { token } != token -> 403 to "wrong_token"
                else -> open(installId, envelope)
            }
        } catch (e: Exception) {
            400 to "bad_request"
        }
        val bytes = JSONObject().put(if (status == 200) "ok" else "error", reply).toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun open(installId: String, envelope: JSONObject): Pair<Int, String> {
        val sealed = Base64.getDecoder().decode(envelope.getString("sealed"))
        val payload = JSONObject(opener.decrypt(sealed, ByteArray(0)).toString(Charsets.UTF_8))
        if (payload.getString("installId") != installId) return 400 to "install_mismatch"
        val received = payload.getJSONArray("batches")
        for (i in 0 until received.length()) {
            val batch = received.getJSONObject(i).put("installId", installId).put("appVersion", payload.optString("appVersion"))
            batches.add(batch)
            println("[diagnostics] $batch")
        }
        return 200 to "${received.length()} batches"
    }
}

/**
 * Starts the stand-in on the port given (default 8082) with the private keyset file given (default
 * stubs/diagnostics/dev_log_private_keyset.json); each opened batch is printed as it comes.
 */
fun main(args: Array<String>) {
    val keyset = File(args.getOrElse(1) { "stubs/diagnostics/dev_log_private_keyset.json" }).readText()
    val collector = DiagnosticsCollector(keyset, args.getOrNull(0)?.toInt() ?: 8082).start()
    println("[diagnostics] listening on port ${collector.port}")
}
