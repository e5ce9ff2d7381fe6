// Stand-in for a Nightscout site (the user's own server): the HTTPS entries API NightscoutUploader posts to.
/*
 * Serves HTTPS only, with a self-signed certificate for "localhost" made at start by the JDK's
 * keytool; a client trusts it through clientSslContext() (or the trust store main writes).
 * POST /api/v1/entries takes a JSON array of sgv entries and keeps them; GET /api/v1/entries lists
 * them back, newest first (count=N, default 10). Both need the api-secret header to be the SHA-1
 * hex of the site's secret, else 401. One request is served at a time.
 */
package stubs.nightscout

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class NightscoutServer(private val apiSecret: String, port: Int = 0) {

    private val password = "stand-in".toCharArray()
    private val keyStore = newKeyStore()
    private val server = HttpsServer.create(InetSocketAddress(port), 0)

    /** Every entry accepted, oldest first. */
    val entries: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    val port: Int get() = server.address.port

    /** The site's address as a user types it into the app. */
    val url: String get() = "https://localhost:$port"

    fun start(): NightscoutServer {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/api/v1/entries") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** A trust store holding only this site's certificate. */
    fun trustStore(): KeyStore = KeyStore.getInstance("PKCS12").apply {
        load(null, null)
        setCertificateEntry("nightscout", keyStore.getCertificate("nightscout"))
    }

    /** A TLS context for clients that trusts this site's certificate. */
    fun clientSslContext(): SSLContext {
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trustStore()) }
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            val secret = ex.requestHeaders.getFirst("api-secret")?.lowercase()
            when {
                secret != sha1(apiSecret) -> 401 to JSONObject().put("message", "Unauthorized")
                ex.requestMethod == "POST" -> post(JSONArray(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
                ex.requestMethod == "GET" -> {
                    val count = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("count=") }
                        ?.substringAfter('=')?.toIntOrNull() ?: 10
                    200 to JSONArray(entries.sortedByDescending { it.getLong("date") }.take(count))
                }
                else -> 405 to JSONObject().put("message", "Method not allowed")
            }
        } catch (e: Exception) {
            400 to JSONObject().put("message", "Bad request")
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** Keeps the batch only when every entry is a glucose value with its time; answers with what was kept. */
    private fun post(batch: JSONArray): Pair<Int, Any> {
        val received = (0 until batch.length()).map { batch.getJSONObject(it) }
        if (received.any { it.optString("type") != "sgv" || it.optInt("sgv") <= 0 || it.optLong("date") <= 0 }) {
            return 400 to JSONObject().put("message", "Entries must be sgv values with a date")
        }
        entries.addAll(received)
        return 200 to JSONArray(received)
    }

    private fun newKeyStore(): KeyStore {
        val file = File.createTempFile("nightscout-stand-in", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val done = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "nightscout", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "30",
            "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(password), "-keypass", String(password),
        ).redirectErrorStream(true).start().apply { inputStream.readBytes() }.waitFor()
        check(done == 0) { "keytool could not make the certificate" }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
    }

    private fun sha1(value: String): String =
        MessageDigest.getInstance("SHA-1").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

/**
 * Starts the stand-in on the port given (default 8443) with the API secret given (default
 * "stand-in-secret"), writes its certificate as a trust store to target/nightscout-trust.p12 and
 * serves until the process ends.
 */
fun main(args: Array<String>) {
    val server = NightscoutServer(args.getOrElse(1) { "stand-in-secret" }, args.getOrNull(0)?.toInt() ?: 8443).start()
    val trust = File("target/nightscout-trust.p12").apply { parentFile.mkdirs() }
    trust.outputStream().use { server.trustStore().store(it, "stand-in".toCharArray()) }
    println("[nightscout] listening on ${server.url}; trust store ${trust.absolutePath} (password stand-in)")
}
