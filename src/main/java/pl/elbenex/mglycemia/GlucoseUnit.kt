/*
 * Unit in which glucose values are shown; readings are always stored in mg/dL.
 */
package pl.elbenex.mglycemia

enum class GlucoseUnit { MGDL, MMOL }
