/*
 * Immutable snapshot of one timestamped row; every measurement is nullable, and outOfRange
 * defaults to false.
 */
package pl.elbenex.mglycemia

data class ReadingRow(
    val tsMs: Long,
    val glucoseMgDl: Int?,
    val trend: String?,
    val roc: Double?,
    val iob: Float?,
    val basal: Float?,
    val basalAuto: Boolean?,
    val reservoir: Float?,
    val battery: Int?,
    val batteryCharging: Boolean?,
    val outOfRange: Boolean = false
)
