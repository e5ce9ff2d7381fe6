package pl.elbenex.mglycemia.core.domain.plugin

/**
 * Only id, name, version and apiVersion are required; the rest default to empty or null.
 */
data class PluginMetadata(
    val id: String,
    val name: String,
    val version: String,
    val apiVersion: Int,
    val description: String = "",
    val author: String = "",
    val iconResName: String? = null,
    /**
     * Protocol identifier for this plugin. `null` means the plugin has no
     * protocol name.
     */
    val protocolName: String? = null,
)

/**
 * Version of the plugin SDK public API.
 */
const val PLUGIN_API_VERSION = 6
