package pl.elbenex.mglycemia

/**
 * Statystyki pomiarów w wybranym oknie czasu.
 */
data class WindowStats(
    val count: Int,
    val belowCount: Int,
    val inRangeCount: Int,
    val aboveCount: Int,
    val avg: Double,
    val min: Int,
    val max: Int,
    /** Liczniki poziomów: od „Very Low” do „Very High”. */
    val veryLowCount: Int = 0,
    val lowCount: Int = 0,
    val agpInRangeCount: Int = 0,
    val highCount: Int = 0,
    val veryHighCount: Int = 0,
    /** Suma kwadratów — do wyliczenia SD/CV. */
    val sumOfSquares: Double = 0.0,
)
