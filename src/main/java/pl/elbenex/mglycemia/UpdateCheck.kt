/*
 * Models the three outcomes of a release check; only Found carries update data.
 */
package pl.elbenex.mglycemia

/** Wynik sprawdzenia dostępności wydania. */
sealed interface UpdateCheck {
    /** Wykryto najnowszą wersję. */
    data class Found(val update: AvailableUpdate) : UpdateCheck

    /** Zainstalowana wersja jest aktualna albo nowsza. */
    data object None : UpdateCheck

    /**
     * Third outcome, distinct from None; it carries no update or reason.
     */
    data object Failed : UpdateCheck
}
