package pl.elbenex.mglycemia

/** One insulin time-series datum; missing values stay `null`. */
data class InsulinTimelinePoint(
    val tsMs: Long,
    val iob: Float?,
    val basal: Float?,
    val basalAuto: Boolean,
)
