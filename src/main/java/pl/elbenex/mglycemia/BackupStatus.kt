/*
 * Holds an immutable snapshot of backup settings and their outcome; every field defaults to an
 * empty or off state.
 */
package pl.elbenex.mglycemia

data class BackupStatus(
    val folderLabel: String? = null,
    val lastSuccessMs: Long? = null,
    val error: String? = null,
    val enabled: Boolean = false,
    val encrypted: Boolean = false,
)
