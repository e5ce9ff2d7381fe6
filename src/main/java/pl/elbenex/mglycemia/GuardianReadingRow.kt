package pl.elbenex.mglycemia

/** A Guardian reading row. */
data class GuardianReadingRow(
    val tsMs: Long,
    val glucoseMgDl: Int,
    val trend: String?,
    val roc: Double?,
    val sourceFamilyId: String
)
