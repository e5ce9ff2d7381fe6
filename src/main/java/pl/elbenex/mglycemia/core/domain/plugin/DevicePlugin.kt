package pl.elbenex.mglycemia.core.domain.plugin

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf
import pl.elbenex.mglycemia.core.domain.model.ConnectionState
import pl.elbenex.mglycemia.core.domain.model.DiscoveredDevice

/**
 * Only the pairing members have defaults; connect, disconnect, state and scan must be supplied by
 * every plugin.
 */
interface DevicePlugin : Plugin {
    fun connect(address: String, config: Map<String, String> = emptyMap())
    fun disconnect()
    fun observeConnectionState(): StateFlow<ConnectionState>
    fun scan(): Flow<DiscoveredDevice>

    /**
     * How pairing should be initiated for this plugin.
     * Default: scan the peripheral's GATT table as a central.
     */
    fun getPairingProfile(): PairingProfile = PairingProfile()

    /**
     * Live fault stream from the pairing handshake. Default `flowOf(null)`
     * means the plugin doesn't report fault details.
     */
    fun observePairingFault(): Flow<PairingFault?> = flowOf(null)
}
