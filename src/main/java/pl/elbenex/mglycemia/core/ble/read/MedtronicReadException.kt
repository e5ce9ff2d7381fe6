/*
 * Signals a failed pump read and may wrap the underlying cause.
 */
package pl.elbenex.mglycemia.core.ble.read

class MedtronicReadException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
