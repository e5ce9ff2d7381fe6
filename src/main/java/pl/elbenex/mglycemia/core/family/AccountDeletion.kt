/*
 * Turns a delete-account attempt into a user-facing outcome in two steps: passwordProblem decides
 * whether the request may be sent at all, and failure classifies the status and body that come
 * back. Status 0 is what FamilyApi.request reports on any exception, so it maps to NO_CONNECTION.
 */
package pl.elbenex.mglycemia.core.family

/**
 * Pure logic for deleting the user's account: client-side validation of the re-entered
 * password, and classifying the server result into a user-facing outcome.
 * Side-effect-free (no Android / I/O).
 */
object AccountDeletion {

    /** Result of checking the password the user re-entered for account deletion. */
    enum class PasswordProblem { EMPTY }

    /** Client-side check on the re-entered password. Only checks that it is present;
     *  whether it is correct is decided by the server, so a wrong password comes back
     *  as `WRONG_PASSWORD`. Null when ready to send. */
    fun passwordProblem(raw: String): PasswordProblem? =
        if (raw.isEmpty()) PasswordProblem.EMPTY else null

    /** Outcome of a delete-account request, for the UI. */
    enum class Failure {
        /** Wrong password. */
        WRONG_PASSWORD,
        /** Too many attempts / account locked — try again later. */
        RATE_LIMITED,
        /** Could not reach the server. */
        NO_CONNECTION,
        /** Anything else (server/unknown error). */
        GENERIC,
    }

    /** Map an HTTP status + response body to a [Failure], or null on 2xx (deleted). The
     *  body's error code (e.g. `invalid_password`, `rate_limited`, `account_locked`) is
     *  what we branch on for non-2xx statuses other than 429. Status 0 = no connection. */
    fun failure(status: Int, body: String?): Failure? = when {
        // The 2xx check comes first, so a success body that happens to contain an error code is
        // never classified.
        status in 200..299 -> null
        status == 0 -> Failure.NO_CONNECTION
        // A 429 is rate-limited regardless of body.
        status == 429 -> Failure.RATE_LIMITED
        else -> {
            // A null body becomes empty and matches nothing, so it yields GENERIC. The codes are
            // matched with their surrounding quotes as JSON string values: 403 with
            // {"error":"account_locked"} gives RATE_LIMITED, but "invalid_password_x" does not
            // match.
            val code = body.orEmpty()
            when {
                "\"invalid_password\"" in code || "\"invalid_credentials\"" in code -> Failure.WRONG_PASSWORD
                "\"rate_limited\"" in code || "\"account_locked\"" in code -> Failure.RATE_LIMITED
                else -> Failure.GENERIC
            }
        }
    }
}
