package pl.elbenex.mglycemia.core.domain.plugin.capabilities

import pl.elbenex.mglycemia.core.domain.plugin.PluginCapabilityInterface

/**
 * Plugin capability: declares domain-specific bolus categories for this pump protocol,
 * and maps them to the platform's category names.
 */
interface BolusCategoryProvider : PluginCapabilityInterface {

    /**
     * Pump-specific category strings this protocol can emit.
     */
    fun declaredCategories(): Set<String>

    /**
     * Translate a pump-specific [pluginCategory] string to the platform category.
     */
    fun toPlatformCategory(pluginCategory: String): String?
}
