/*
 * Holds AUTO_OFF_MS, a constant of 30,000 milliseconds, thirty seconds.
 */
package pl.elbenex.mglycemia.ui.components

object BedsideMode {
    const val AUTO_OFF_MS = 30_000L
}
