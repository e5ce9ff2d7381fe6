/*
 * STAND-IN for the pump's authentication (SAKE). The real handshake is described nowhere in this
 * code, so this file holds only the plainest exchange that lets the connection states run, like a
 * placeholder for a sign-in service: the pump writes an opening message to the SAKE
 * characteristic, the phone answers with a random challenge, and the pump must write that
 * challenge back. A matching echo opens a SakeSession; anything else fails. Nothing here is
 * cryptographic, and the UUIDs are this stand-in's own.
 */
package pl.elbenex.mglycemia.core.ble.connection

import java.security.SecureRandom
import java.util.UUID

/** GATT service and characteristic of the stand-in handshake, hosted by the phone. */
object SakeGatt {
    val SERVICE: UUID = UUID.fromString("7f6f0025-f420-4c75-8b2e-334e5a446c6f")
    val CHARACTERISTIC: UUID = UUID.fromString("2f69fb0b-8972-4848-8183-8bc70a78daa2")
}

/** Session left by a completed handshake with the pump at [pumpAddress]. */
class SakeSession(val pumpAddress: String)

/** Phone side of one handshake attempt. */
internal class SakeHandshake(random: SecureRandom = SecureRandom()) {

    sealed interface Step {
        /** Send [payload] to the pump as a SAKE notification. */
        class Reply(val payload: ByteArray) : Step
        object Done : Step
        object Failed : Step
    }

    private val challenge = ByteArray(CHALLENGE_SIZE).also { random.nextBytes(it) }
    private var challenged = false

    /** Code saved with the pairing: the challenge the pump echoed, in hex. */
    val pairingCode: String get() = challenge.joinToString("") { "%02x".format(it) }

    fun onPumpMessage(value: ByteArray): Step = when {
        !challenged -> {
            challenged = true
            Step.Reply(challenge.copyOf())
        }
        value.contentEquals(challenge) -> Step.Done
        else -> Step.Failed
    }

    private companion object {
        const val CHALLENGE_SIZE = 8
    }
}
