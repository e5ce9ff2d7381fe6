/*
 * State of the link to the pump, as the connection manager reports it.
 */
package pl.elbenex.mglycemia.core.domain.model

enum class ConnectionState {
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    AUTHENTICATING,
    CONNECTED,
    RECONNECTING,
    AUTH_FAILED
}
