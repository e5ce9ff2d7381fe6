/*
 * Default glucose alarm limits, with each urgent limit lying outside its matching low or high
 * limit.
 */
package pl.elbenex.mglycemia

data class Thresholds(
    val low: Int = 70,
    val high: Int = 250,
    val urgentLow: Int = 55,
    val urgentHigh: Int = 300,
)
