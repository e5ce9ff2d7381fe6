/*
 * Exposes a plugin's metadata and builds a Plugin from a given context.
 */
package pl.elbenex.mglycemia.core.domain.plugin

interface PluginFactory {
    val metadata: PluginMetadata
    fun create(context: PluginContext): Plugin
}
