/*
 * Holds one annotation with its event time, kind, optional note and creation time.
 */
package pl.elbenex.mglycemia

data class AnnotationRow(
    val id: Long,
    val tsMs: Long,
    val kind: String,
    val note: String?,
    val createdAtMs: Long,
)
