package pl.elbenex.mglycemia.core.domain.plugin.capabilities

import java.time.Instant

import pl.elbenex.mglycemia.core.domain.model.CalibrationStatus
import pl.elbenex.mglycemia.core.domain.plugin.PluginCapabilityInterface

/**
 * Capability interface for pump CGM sensor calibration.
 */
interface CalibrationTarget : PluginCapabilityInterface {

    /**
     * Send a remote calibration event to the pump with the supplied fingerstick [bgValueMgDl]
     * at time [timestamp].
     *
     * @param bgValueMgDl fingerstick BG in mg/dL.
     * @param timestamp time of the calibration event.
     */
    suspend fun calibrate(bgValueMgDl: Int, timestamp: Instant): Result<Unit>

    /**
     * Report the pump's current calibration status.
     */
    suspend fun getCalibrationStatus(): Result<CalibrationStatus>

    /**
     * The range is inclusive at both ends, so 20 and 500 pass and 19 or 501 return a failure with
     * IllegalArgumentException instead of throwing.
     */
    companion object {
        /**
         * Platform-wide safe-range check for fingerstick BG values (20..500 mg/dL).
         */
        fun validateBgValue(bgValueMgDl: Int): Result<Unit> =
            if (bgValueMgDl in 20..500) Result.success(Unit)
            else Result.failure(
                IllegalArgumentException("BG calibration value $bgValueMgDl outside safe range [20..500]")
            )
    }
}
