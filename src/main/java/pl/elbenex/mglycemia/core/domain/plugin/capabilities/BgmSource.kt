package pl.elbenex.mglycemia.core.domain.plugin.capabilities

import kotlinx.coroutines.flow.Flow

import pl.elbenex.mglycemia.core.domain.model.BgmReading
import pl.elbenex.mglycemia.core.domain.plugin.PluginCapabilityInterface

/**
 * BG meter (BGM) capability.
 *
 * A BGM source provides fingerstick reference values.
 */
interface BgmSource : PluginCapabilityInterface {

    /** Returns the most recent BGM reading, or failure if none available. */
    suspend fun getLatestReading(): Result<BgmReading>

    /** Flow of BGM readings as they arrive from the meter. */
    fun observeReadings(): Flow<BgmReading>
}
