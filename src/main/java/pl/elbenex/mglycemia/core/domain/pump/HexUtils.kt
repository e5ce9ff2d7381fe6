package pl.elbenex.mglycemia.core.domain.pump

/**
 * Formats a byte array as a space-separated lowercase hex string (e.g. "02 40 02 13 0f 39").
 */
internal fun ByteArray.toSpacedHex(): String =
    joinToString(" ") { "%02x".format(it.toInt() and 0xFF) }
