/*
 * Flags a suspected compression low once two consecutive samples match.
 */
package pl.elbenex.mglycemia

/** Flags a fast night-time drop into the 55–75 mg/dL range with little insulin on board. */
object CompressionLowHeuristic {
    const val MIN_MG_DL = 55
    const val MAX_MG_DL = 75
    const val MAX_ROC_MG_DL_PER_MIN = -2.5
    const val MAX_IOB_UNITS = 0.15f
    const val SAMPLES_REQUIRED = 2

    /**
     * The hour window wraps past midnight, covering hour 23 and hours 0 through 7. A null rate of
     * change or null insulin on board never matches.
     */
    fun matches(mgDl: Int, rocMgDlPerMin: Double?, iobUnits: Float?, hour: Int): Boolean =
        (hour >= 23 || hour <= 7) &&
            mgDl in MIN_MG_DL..MAX_MG_DL &&
            rocMgDlPerMin != null && rocMgDlPerMin <= MAX_ROC_MG_DL_PER_MIN &&
            iobUnits != null && iobUnits <= MAX_IOB_UNITS

    fun nextStreak(streak: Int, matches: Boolean): Int = if (matches) streak + 1 else 0

    fun isSuspected(streak: Int): Boolean = streak >= SAMPLES_REQUIRED
}
