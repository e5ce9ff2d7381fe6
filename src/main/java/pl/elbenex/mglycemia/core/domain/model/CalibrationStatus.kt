/*
 * Holds whether the sensor needs a calibration and when it was last calibrated, if ever.
 */
package pl.elbenex.mglycemia.core.domain.model

import java.time.Instant

data class CalibrationStatus(val calibrationRequired: Boolean, val lastCalibration: Instant?)
