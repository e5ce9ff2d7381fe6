package pl.elbenex.mglycemia.core.domain.plugin.capabilities

import java.time.Instant

import pl.elbenex.mglycemia.core.domain.model.BasalReading
import pl.elbenex.mglycemia.core.domain.model.BolusEvent
import pl.elbenex.mglycemia.core.domain.model.IoBReading
import pl.elbenex.mglycemia.core.domain.plugin.PluginCapabilityInterface
import pl.elbenex.mglycemia.core.domain.pump.SafetyLimits

/**
 * Insulin telemetry capability.
 *
 * An InsulinSource reports the pump's insulin-related state: current basal rate,
 * Insulin on Board (IoB), and bolus delivery events.
 */
interface InsulinSource : PluginCapabilityInterface {

    /**
     * Returns the pump's current programmed basal rate.
     */
    suspend fun getBasalRate(): Result<BasalReading>

    /**
     * Returns Insulin on Board for the active pump.
     */
    suspend fun getIoB(): Result<IoBReading>

    /**
     * Returns bolus delivery events from the given [since] timestamp.
     *
     * @param since Start of the requested window.
     * @param userLimits [SafetyLimits] forwarded to the pump driver.
     */
    suspend fun getBolusHistory(
        since: Instant,
        userLimits: SafetyLimits?,
    ): Result<List<BolusEvent>>
}
