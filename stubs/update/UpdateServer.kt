// Stand-in for the app's download site: the update manifest (latest.json) and the APKs it names.
/*
 * Serves a release folder over HTTP. The folder holds latest.json as a publisher writes it
 * ({version, versionCode?, notes?, apkUrl}) and the APK files. GET /latest.json answers that
 * manifest with a relative apkUrl made absolute against this server, or 404 when the folder holds
 * no release (no manifest). GET /<file> answers a file of the folder with
 * its Content-Length, else 404; so the releases API, latest-release page and Atom feed paths the
 * app falls back to answer 404 too. Every requested path is kept in [requests].
 */
package stubs.update

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import org.json.JSONObject

class UpdateServer(private val folder: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(port), 0)

    /** The path of every request, oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val port: Int get() = server.address.port

    /** The server's address, e.g. for the app's preference updates/manifest_url (+ "/latest.json"). */
    val url: String get() = "http://localhost:$port"

    fun start(): UpdateServer {
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        requests += path
        try {
            val name = path.removePrefix("/")
            when {
                ex.requestMethod != "GET" -> send(ex, 405, "text/plain", "Method not allowed".toByteArray())
                name == "latest.json" -> manifest()?.let { send(ex, 200, "application/json", it.toString().toByteArray()) }
                    ?: send(ex, 404, "text/plain", "No release".toByteArray())
                else -> fileOf(name)?.let { file ->
                    ex.responseHeaders.add("Content-Type", if (name.endsWith(".apk")) APK_TYPE else "application/octet-stream")
                    ex.sendResponseHeaders(200, file.length())
                    ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
                } ?: send(ex, 404, "text/plain", "Not found".toByteArray())
            }
        } catch (e: Exception) {
            send(ex, 500, "text/plain", (e.message ?: "error").toByteArray())
        } finally {
            ex.close()
        }
    }

    /** The folder's manifest with apkUrl made absolute, or null when the folder holds no release. */
    private fun manifest(): JSONObject? {
        val file = File(folder, "latest.json").takeIf { it.isFile } ?: return null
        val json = JSONObject(file.readText())
        val apk = URI(json.getString("apkUrl"))
        return if (apk.isAbsolute) json else json.put("apkUrl", URI("$url/").resolve(apk).toString())
    }

    /** A plain file directly in the folder, or null (no sub-folders, no way out of it). */
    private fun fileOf(name: String): File? =
        File(folder, name).takeIf { name.isNotEmpty() && '/' !in name && name != ".." && it.isFile }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private companion object {
        const val APK_TYPE = "application/vnd.android.package-archive"
    }
}

/** Usage: UpdateServer <port> <release folder>. */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: UpdateServer <port> <release folder>" }
    val server = UpdateServer(File(args[1]), args[0].toInt()).start()
    println("Update server on ${server.url}, serving ${File(args[1]).absolutePath}")
    println("Point the app's preferences updates/manifest_url at ${server.url}/latest.json")
}
