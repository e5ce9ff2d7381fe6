/*
 * Declares a typed key-value contract for plugin settings, with a put and a get for each of four
 * value types, plus removal by key.
 */
package pl.elbenex.mglycemia.core.domain.plugin

/**
 * Simple key-value store for plugin-specific settings.
 */
interface PluginSettingsStore {
    fun putString(key: String, value: String)
    fun putInt(key: String, value: Int)
    fun putBoolean(key: String, value: Boolean)
    fun putFloat(key: String, value: Float)
    /**
     * Each getter takes a caller-supplied default, which is an empty string, zero or false when
     * the caller omits it.
     */
    fun getString(key: String, default: String = ""): String
    fun getInt(key: String, default: Int = 0): Int
    fun getBoolean(key: String, default: Boolean = false): Boolean
    fun getFloat(key: String, default: Float = 0f): Float
    fun remove(key: String)
}
