package pl.elbenex.mglycemia.core.domain.plugin

/**
 * Per-plugin pairing behaviour. Default style is [PairingStyle.CENTRAL_SCAN].
 */
data class PairingProfile(
    val style: PairingStyle = PairingStyle.CENTRAL_SCAN,

    /** Name to advertise under; null when not set. */
    val advertisedName: String? = null,
)
