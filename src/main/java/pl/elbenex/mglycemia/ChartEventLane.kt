/*
 * Enumerates four fixed lanes, including UNKNOWN, that a chart event can occupy.
 */
package pl.elbenex.mglycemia

enum class ChartEventLane { BOLUS, AUTOMATIC, BASAL, UNKNOWN }
