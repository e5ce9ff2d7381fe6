package pl.elbenex.mglycemia.core.domain.analytics

/** One row of the AGP report insulin table. */
data class AgpInsulinRow(
    val label: String,
    val count: Int?,
    val units: Double,
    val tddSharePercent: Double?
)
