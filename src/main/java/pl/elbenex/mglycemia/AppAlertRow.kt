/*
 * Holds one app alert with its id, time, glucose reading in mg/dL and text.
 */
package pl.elbenex.mglycemia

data class AppAlertRow(
    val id: String,
    val timestampMs: Long,
    val glucoseMgDl: Int,
    val text: String,
)
