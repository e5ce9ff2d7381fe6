package pl.elbenex.mglycemia.core.domain.plugin

import android.content.Context

/** What a [PluginFactory] hands a new plugin: the app context and the plugin's own settings. */
interface PluginContext {
    val androidContext: Context
    val settings: PluginSettingsStore
}
