/*
 * Carries an optional update status text, an optional progress percent and a busy flag.
 */
package pl.elbenex.mglycemia.ui

data class UpdateUiState(
    val status: String? = null,
    val progressPercent: Int? = null,
    val busy: Boolean = false
)
