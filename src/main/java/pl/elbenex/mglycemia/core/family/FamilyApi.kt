/*
 * Client for the family backend: each public method builds a path and optional JSON body and hands
 * them to request, which opens a fresh HttpURLConnection, writes the body, and returns status plus
 * response text as a Response. Nothing is shared between calls beyond baseUrl. Calls block the
 * calling thread until the response is read or a timeout fires. Any exception, including a timeout
 * or TLS failure, becomes status 0, which AccountDeletion.failure treats as no connection.
 */
package pl.elbenex.mglycemia.core.family

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Thin client for the family backend. All bodies are JSON; auth is a bearer session token.
 */
class FamilyApi(private val baseUrl: String = DEFAULT_BASE) {

    /**
     * Email is trimmed inside credentials; the password goes out unchanged.
     */
    fun register(email: String, password: String, consentVersion: String): Response =
        post("/v1/accounts", null, credentials(email, password).put("consentVersion", consentVersion))

    /** Activate the account by verifying a code. */
    fun verifyEmail(email: String, code: String): Response =
        post("/v1/accounts/verify", null,
            JSONObject().put("email", email.trim()).put("code", code.trim()))

    /** Request a fresh activation code. */
    fun resendVerification(email: String): Response =
        post("/v1/accounts/resend", null, JSONObject().put("email", email.trim()))

    /** Forgot-password: ask the server to send a reset code. */
    fun forgotPassword(email: String): Response =
        post("/v1/accounts/forgot-password", null, JSONObject().put("email", email.trim()))

    /**
     * Forgot-password: redeem the reset code to set a new password.
     *
     * The new password is sent as-is, untrimmed — it is a secret and spaces may be
     * intentional.
     */
    fun resetPassword(email: String, code: String, newPassword: String): Response =
        post(
            "/v1/accounts/reset-password", null,
            JSONObject().put("email", email.trim()).put("code", code.trim())
                .put("newPassword", newPassword),
        )

    /** Sign in with email + password. */
    fun login(email: String, password: String): Response =
        post("/v1/sessions", null, credentials(email, password))

    /**
     * The family name is sent exactly as given, without trimming.
     */
    fun createFamily(token: String, name: String, activeKeyId: String): Response =
        post("/v1/families", token, JSONObject().put("name", name).put("activeKeyId", activeKeyId))

    fun listFamilies(token: String): Response =
        request("GET", "/v1/families", token, null)

    /**
     * An empty JSON object is still a body, so the request carries Content-Type and output.
     */
    fun createInvite(token: String, familyId: String): Response =
        post("/v1/families/$familyId/invites", token, JSONObject())

    /**
     * The wrapped key travels as a nested object holding keyId and the base64 ciphertext.
     */
    fun acceptInvite(token: String, inviteToken: String, keyId: String, wrappedKeyB64: String): Response =
        post(
            "/v1/invites/accept", token,
            JSONObject()
                .put("token", inviteToken)
                .put("wrappedKey", JSONObject().put("keyId", keyId).put("ciphertext", wrappedKeyB64)),
        )

    fun postReading(token: String, familyId: String, envelope: ReadingEnvelope): Response =
        post(
            "/v1/families/$familyId/readings", token,
            JSONObject()
                .put("keyId", envelope.keyId)
                .put("ciphertext", envelope.ciphertextB64)
                .put("nonce", envelope.nonceB64)
                .put("readingId", envelope.readingId)
                .put("createdAt", envelope.createdAtMs),
        )

    /**
     * since is a millisecond timestamp; each call asks for at most 50 readings.
     */
    fun getReadings(token: String, familyId: String, sinceMs: Long): Response =
        request("GET", "/v1/families/$familyId/readings?since=$sinceMs&limit=50", token, null)

    fun rotateKey(token: String, familyId: String, keyId: String): Response =
        request("PATCH", "/v1/families/$familyId/key", token, JSONObject().put("keyId", keyId))

    fun guardians(token: String, familyId: String): Response =
        request("GET", "/v1/families/$familyId/guardians", token, null)

    fun removeGuardian(token: String, familyId: String, guardianId: String): Response =
        request("DELETE", "/v1/families/$familyId/guardians/$guardianId", token, null)

    fun me(token: String): Response =
        request("GET", "/v1/me", token, null)

    /**
     * Permanently delete the account. The [password] is sent so the server can confirm
     * the request.
     */
    fun deleteAccount(token: String, password: String): Response =
        request("DELETE", "/v1/accounts", token, JSONObject().put("password", password))

    /**
     * Only the email is trimmed; the password is a secret and stays exactly as typed.
     */
    private fun credentials(email: String, password: String) =
        JSONObject().put("email", email.trim()).put("password", password)

    private fun post(path: String, token: String?, body: JSONObject): Response =
        request("POST", path, token, body)

    private fun request(method: String, path: String, token: String?, body: JSONObject?): Response {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(baseUrl.removeSuffix("/") + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // 10 s to connect and 15 s per read; exceeding either throws and ends in the
                // status-0 branch.
                connectTimeout = 10_000
                readTimeout = 15_000
                doInput = true
                if (body != null) {
                    // Output and Content-Type are set only when a body exists, so bodiless GETs
                    // and DELETEs send nothing.
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", "MGlycemiaAndroid")
            }
            if (body != null) {
                // The body is encoded as UTF-8 to match the declared charset; use closes the
                // stream before the response is read.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode is what sends the request and waits for the reply.
            val status = conn.responseCode
            // Non-2xx responses are read from errorStream, since inputStream throws for error
            // statuses.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null when there is no error body; that case becomes an empty
            // string rather than null.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            Response(status, text)
        } catch (e: Exception) {
            // Network / TLS / timeout — reported as status 0 with the exception's class name.
            Response(0, e.javaClass.simpleName)
        } finally {
            // Runs on success and failure alike; conn is still null if the URL or openConnection
            // threw.
            conn?.disconnect()
        }
    }

    data class Response(val status: Int, val body: String) {
        /**
         * Uses the same 2xx range as AccountDeletion.failure, so ok is true exactly when failure
         * returns null.
         */
        val ok: Boolean get() = status in 200..299
    }

    companion object {
        const val DEFAULT_BASE = "https://family-api.example"
        const val INVITE_PREFIX = "MGLINV:"
        const val GUARDIAN_KEY_PREFIX = "MGLKEY:"
    }
}
