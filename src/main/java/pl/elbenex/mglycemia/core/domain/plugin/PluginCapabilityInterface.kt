package pl.elbenex.mglycemia.core.domain.plugin

/** Marker interface for capability interfaces exposed by plugins. */
interface PluginCapabilityInterface
