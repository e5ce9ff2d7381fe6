package pl.elbenex.mglycemia

/**
 * Adnotacja uzytkownika na wykresie — rodzaj + opcjonalna krotka notatka
 * w konkretnym punkcie czasu.
 */
data class ChartAnnotation(
    val id: Long,
    val tsMs: Long,
    val kind: String,
    val note: String?,
)
