/*
 * Holds the pump battery's charge in percent and whether it is charging (null when unknown).
 */
package pl.elbenex.mglycemia.core.domain.model

data class BatteryStatus(val percentage: Int, val isCharging: Boolean?)
