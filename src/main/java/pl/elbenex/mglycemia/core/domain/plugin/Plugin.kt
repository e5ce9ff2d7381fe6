package pl.elbenex.mglycemia.core.domain.plugin

/** Base type of every plugin a [PluginFactory] creates; its description is [metadata]. */
interface Plugin {
    val metadata: PluginMetadata
}
