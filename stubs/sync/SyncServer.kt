// Stand-in for the sync server (the maker's service is not available): the endpoints TelemetryUploader calls.
/*
 * Keeps, per family code (the family query parameter; none is the empty code), every telemetry
 * sample and every diagnostic report in memory. POST /api/telemetry needs glucoseMgDl > 0 and
 * timestampMs; GET /api/latest answers with the family's sample of the newest timestampMs, or 404
 * when it has none; POST /api/logs needs a report text. Errors come back as {"error": "<code>"}.
 */
package stubs.sync

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class SyncServer(port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(port), 0)

    /** Telemetry samples by family code, in arrival order. */
    val telemetry = ConcurrentHashMap<String, MutableList<JSONObject>>()

    /** Diagnostic reports ({deviceId, timestamp, report}) by family code, in arrival order. */
    val reports = ConcurrentHashMap<String, MutableList<JSONObject>>()

    val port: Int get() = server.address.port

    fun start(): SyncServer {
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            val family = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("family=") }
                ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }.orEmpty()
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            route("${ex.requestMethod} ${ex.requestURI.path}", family, if (text.isBlank()) JSONObject() else JSONObject(text))
        } catch (e: Exception) {
            400 to error("bad_request")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(call: String, family: String, body: JSONObject): Pair<Int, JSONObject> = when (call) {
        "POST /api/telemetry" ->
            if (body.optInt("glucoseMgDl") <= 0 || body.optLong("timestampMs") <= 0) 400 to error("invalid_reading")
            else {
                telemetry.getOrPut(family) { mutableListOf() }.add(body)
                200 to JSONObject().put("ok", true)
            }
        "GET /api/latest" ->
            telemetry[family]?.maxByOrNull { it.getLong("timestampMs") }?.let { 200 to it } ?: (404 to error("no_data"))
        "POST /api/logs" ->
            if (body.optString("report").isBlank()) 400 to error("invalid_report")
            else {
                reports.getOrPut(family) { mutableListOf() }.add(body)
                200 to JSONObject().put("ok", true)
            }
        else -> 404 to error("not_found")
    }

    private fun error(code: String) = JSONObject().put("error", code)
}

/** Starts the stand-in on the port given (default 8081) and serves until the process ends. */
fun main(args: Array<String>) {
    val server = SyncServer(args.firstOrNull()?.toInt() ?: 8081).start()
    println("[sync-server] listening on port ${server.port}")
}
