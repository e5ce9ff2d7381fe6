package pl.elbenex.mglycemia.core.domain.plugin.capabilities

import kotlinx.coroutines.flow.Flow

import pl.elbenex.mglycemia.core.domain.model.CgmReading
import pl.elbenex.mglycemia.core.domain.plugin.PluginCapabilityInterface

/**
 * CGM data-source plugin capability.
 *
 * A GlucoseSource reports the current CGM reading and provides a flow of new readings.
 */
interface GlucoseSource : PluginCapabilityInterface {

    /**
     * Returns the most recently received CGM reading, or a failure if no data is available.
     */
    suspend fun getCurrentReading(): Result<CgmReading>

    /**
     * Flow of CGM readings as they arrive from the underlying source.
     */
    fun observeReadings(): Flow<CgmReading>
}
