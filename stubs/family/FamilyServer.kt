// Stand-in for the family server (the maker's service is not available): the endpoints FamilyApi calls.
/*
 * Holds accounts, sessions, families, invites and readings in memory and answers FamilyApi's
 * requests with plain JSON. Passwords, mailed codes and bearer tokens are checked; reading and
 * wrapped-key ciphertexts are stored as received and never opened. Verification and reset codes,
 * which a mail would carry, are printed to the console and kept in codes for tests in the same JVM.
 * Errors come back as {"error": "<code>"}. One request is served at a time.
 */
package stubs.family

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class FamilyServer(port: Int = 0) {

    private class Account(var password: String, var verified: Boolean = false, var failedDeletes: Int = 0)

    private class Guardian(val id: String, val email: String, val createdAt: Long) {
        var wrappedKey: JSONObject? = null
    }

    private class Family(val id: String, val name: String, val owner: String, var activeKeyId: String) {
        val guardians = mutableListOf<Guardian>()
        val readings = mutableListOf<JSONObject>()
    }

    /** An invite is claimed by a guardian, then completed by the owner with the wrapped key. */
    private class Invite(val familyId: String, var guardian: Guardian? = null)

    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, String>()
    private val families = LinkedHashMap<String, Family>()
    private val invites = HashMap<String, Invite>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(port), 0)

    /** The last code mailed, keyed "verify:<email>" or "reset:<email>". */
    val codes = ConcurrentHashMap<String, String>()

    val port: Int get() = server.address.port

    fun start(): FamilyServer {
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, reply) = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val query = ex.requestURI.rawQuery?.split('&')?.associate { it.substringBefore('=') to it.substringAfter('=') }
            route(
                ex.requestMethod, ex.requestURI.path.trim('/').split('/'), query.orEmpty(),
                ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "),
                if (text.isBlank()) JSONObject() else JSONObject(text),
            )
        } catch (e: Exception) {
            400 to error("bad_request")
        }
        val bytes = reply?.toString()?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }

    private fun route(
        method: String, path: List<String>, query: Map<String, String>, token: String?, body: JSONObject,
    ): Pair<Int, JSONObject?> {
        val email = body.optString("email").trim()
        when ("$method ${path.joinToString("/")}") {
            "POST v1/accounts" -> {
                val password = body.optString("password")
                if (email.isEmpty() || password.isEmpty() || body.optString("consentVersion").isEmpty()) {
                    return 400 to error("invalid_request")
                }
                if (accounts[email]?.verified == true) return 409 to error("email_taken")
                accounts[email] = Account(password)
                mail("verify", email)
                return 201 to JSONObject().put("status", "verification_required")
            }
            "POST v1/accounts/verify" -> {
                val account = accounts[email]
                if (account == null || codes["verify:$email"] != body.optString("code")) return 400 to error("invalid_code")
                account.verified = true
                codes.remove("verify:$email")
                return 200 to JSONObject().put("token", newSession(email))
            }
            "POST v1/accounts/resend" -> {
                if (accounts[email]?.verified == false) mail("verify", email)
                return 200 to JSONObject()
            }
            "POST v1/accounts/forgot-password" -> {
                if (accounts[email] != null) mail("reset", email)
                return 200 to JSONObject()
            }
            "POST v1/accounts/reset-password" -> {
                val account = accounts[email]
                val password = body.optString("newPassword")
                if (account == null || password.isEmpty() || codes["reset:$email"] != body.optString("code")) {
                    return 400 to error("invalid_code")
                }
                account.password = password
                codes.remove("reset:$email")
                return 200 to JSONObject()
            }
            "POST v1/sessions" -> {
                val account = accounts[email]
                if (account == null || account.password != body.optString("password")) return 401 to error("invalid_credentials")
                if (!account.verified) return 403 to error("email_not_verified")
                return 201 to JSONObject().put("token", newSession(email))
            }
        }
        val user = sessions[token] ?: return 401 to error("unauthorized")
        return when {
            method == "GET" && path == listOf("v1", "me") -> 200 to JSONObject().put("email", user)
            method == "DELETE" && path == listOf("v1", "accounts") -> deleteAccount(user, body.optString("password"))
            method == "POST" && path == listOf("v1", "families") -> {
                val keyId = body.optString("activeKeyId")
                if (keyId.isEmpty()) return 400 to error("invalid_request")
                if (families.values.any { it.owner == user }) return 409 to error("family_exists")
                val family = Family(newId(), body.optString("name"), user, keyId)
                families[family.id] = family
                201 to JSONObject().put("id", family.id).put("name", family.name).put("activeKeyId", keyId)
            }
            method == "GET" && path == listOf("v1", "families") -> 200 to JSONObject().put("families", JSONArray(familiesOf(user)))
            method == "POST" && path == listOf("v1", "invites", "accept") -> acceptInvite(user, body)
            path.size >= 4 && path[1] == "families" -> familyRoute(method, path, query, user, body)
            else -> 404 to error("not_found")
        }
    }

    private fun familyRoute(
        method: String, path: List<String>, query: Map<String, String>, user: String, body: JSONObject,
    ): Pair<Int, JSONObject?> {
        val family = families[path[2]] ?: return 404 to error("not_found")
        val owner = family.owner == user
        // A guardian reads only once the owner has given it the wrapped key.
        val reader = owner || family.guardians.any { it.email == user && it.wrappedKey != null }
        return when {
            method == "GET" && path[3] == "readings" && reader -> {
                val since = query["since"]?.toLongOrNull() ?: 0L
                val limit = query["limit"]?.toIntOrNull() ?: 50
                val list = family.readings.filter { it.getLong("createdAt") > since }.sortedBy { it.getLong("createdAt") }.take(limit)
                200 to JSONObject().put("readings", JSONArray(list))
            }
            !owner -> 403 to error("forbidden")
            method == "POST" && path[3] == "invites" -> {
                val token = newToken()
                invites[token] = Invite(family.id)
                201 to JSONObject().put("token", token)
            }
            method == "POST" && path[3] == "readings" -> {
                val reading = JSONObject()
                for (field in listOf("keyId", "ciphertext", "nonce", "readingId")) reading.put(field, body.getString(field))
                family.readings += reading.put("createdAt", body.getLong("createdAt"))
                201 to JSONObject()
            }
            method == "PATCH" && path[3] == "key" -> {
                family.activeKeyId = body.getString("keyId")
                200 to JSONObject().put("activeKeyId", family.activeKeyId)
            }
            method == "GET" && path[3] == "guardians" -> 200 to JSONObject().put(
                "guardians",
                JSONArray(family.guardians.map {
                    JSONObject().put("id", it.id).put("keyId", it.wrappedKey?.optString("keyId").orEmpty())
                        .put("createdAt", it.createdAt)
                }),
            )
            method == "DELETE" && path[3] == "guardians" && path.size == 5 ->
                if (family.guardians.removeAll { it.id == path[4] }) 204 to null else 404 to error("not_found")
            else -> 404 to error("not_found")
        }
    }

    /** The guardian's call claims the invite; the owner's call hands that guardian its wrapped key. */
    private fun acceptInvite(user: String, body: JSONObject): Pair<Int, JSONObject?> {
        val token = body.optString("token")
        val invite = invites[token] ?: return 404 to error("invalid_invite")
        val family = families[invite.familyId] ?: return 404 to error("invalid_invite")
        val guardian = if (family.owner == user) {
            val claimed = invite.guardian ?: return 409 to error("invite_not_claimed")
            claimed.wrappedKey = body.getJSONObject("wrappedKey")
            invites.remove(token)
            claimed
        } else {
            if (invite.guardian != null) return 409 to error("invite_used")
            Guardian(newId(), user, System.currentTimeMillis()).also {
                family.guardians += it
                invite.guardian = it
            }
        }
        return 200 to JSONObject().put("familyId", family.id).put("guardianId", guardian.id)
    }

    private fun familiesOf(user: String): List<JSONObject> = families.values.mapNotNull { family ->
        val member = family.guardians.firstOrNull { it.email == user }
        val role = if (family.owner == user) "OWNER" else if (member != null) "GUARDIAN" else return@mapNotNull null
        JSONObject().put("id", family.id).put("name", family.name).put("role", role)
            .put("activeKeyId", family.activeKeyId).putOpt("wrappedKey", member?.wrappedKey)
    }

    /** Five wrong passwords lock the account against deletion. */
    private fun deleteAccount(user: String, password: String): Pair<Int, JSONObject?> {
        val account = accounts.getValue(user)
        if (account.failedDeletes >= 5) return 423 to error("account_locked")
        if (account.password != password) {
            account.failedDeletes++
            return 403 to error("invalid_password")
        }
        accounts.remove(user)
        sessions.values.removeAll { it == user }
        val owned = families.values.filter { it.owner == user }.map { it.id }.toSet()
        owned.forEach { families.remove(it) }
        invites.values.removeAll { it.familyId in owned }
        families.values.forEach { family -> family.guardians.removeAll { it.email == user } }
        return 204 to null
    }

    private fun mail(kind: String, email: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes["$kind:$email"] = code
        println("[family-server] $kind code for $email: $code")
    }

    private fun newSession(email: String): String = newToken().also { sessions[it] = email }

    private fun newToken(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun newId(): String = newToken().take(12)

    private fun error(code: String) = JSONObject().put("error", code)
}

/** Starts the stand-in on the port given (default 8080) and serves until the process ends. */
fun main(args: Array<String>) {
    val server = FamilyServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("[family-server] listening on port ${server.port}")
}
