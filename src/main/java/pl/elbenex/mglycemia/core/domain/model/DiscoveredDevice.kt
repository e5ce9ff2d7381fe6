/*
 * Holds a device found by a scan: its address, its advertised name if any, and the signal
 * strength.
 */
package pl.elbenex.mglycemia.core.domain.model

data class DiscoveredDevice(val address: String, val name: String?, val rssi: Int)
