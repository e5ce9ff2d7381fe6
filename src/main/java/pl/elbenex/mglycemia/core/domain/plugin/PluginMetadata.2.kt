package pl.elbenex.mglycemia.core.domain.plugin

/**
 * Version of the plugin SDK public API.
 */
const val PLUGIN_API_VERSION = 6
