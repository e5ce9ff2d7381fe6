package pl.elbenex.mglycemia.ui.analytics

/**
 * Podsumowanie godzinowe z glukoz (24 sloty 0..23). Null oznacza brak
 * pomiarow w danym slocie.
 */
data class HourlyStats(
    val means: Array<Double?>,
    val mins: Array<Int?>,
    val maxs: Array<Int?>,
    val median: Double?
)
