package pl.elbenex.mglycemia.core.family

/**
 * A guardian enrolled in family mode.
 */
data class FamilyGuardianInfo(
    val id: String,
    val keyId: String,
    val createdAtMs: Long,
)
