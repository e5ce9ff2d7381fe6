package pl.elbenex.mglycemia.ui.history

import androidx.compose.ui.graphics.Color

/** One row of the unified history list (pump event / CGM reading / user annotation). */
internal data class HistoryEntry(
    val time: String,
    val seq: String,
    val title: String,
    val detail: String,
    val accent: Color,
    /** Non-null for rows backed by a user annotation. */
    val annotationId: Long? = null
)
