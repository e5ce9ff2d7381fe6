/*
 * Carries glucose, basal and bolus ceilings, and init checks them against fixed absolute bounds so
 * an out-of-range instance cannot be built. The constructor throws IllegalArgumentException on bad
 * input. safeOf instead clamps every input into range first and then constructs, so it never
 * throws. The defaults equal the absolutes, which makes SafetyLimits() the widest allowed set.
 */
package pl.elbenex.mglycemia.core.domain.pump

/**
 * Safety limits for data operations, validated against absolute bounds.
 */
data class SafetyLimits(
    val minGlucoseMgDl: Int = DEFAULT_MIN_GLUCOSE,
    val maxGlucoseMgDl: Int = DEFAULT_MAX_GLUCOSE,
    val maxBasalRateMilliunits: Int = DEFAULT_MAX_BASAL_MILLIUNITS,
    val maxBolusDoseMilliunits: Int = DEFAULT_MAX_BOLUS_MILLIUNITS,
) {
    init {
        require(minGlucoseMgDl >= ABSOLUTE_MIN_GLUCOSE) {
            "minGlucoseMgDl ($minGlucoseMgDl) cannot be below absolute floor ($ABSOLUTE_MIN_GLUCOSE)"
        }
        require(maxGlucoseMgDl <= ABSOLUTE_MAX_GLUCOSE) {
            "maxGlucoseMgDl ($maxGlucoseMgDl) cannot exceed absolute ceiling ($ABSOLUTE_MAX_GLUCOSE)"
        }
        // The ordering is strict, so min equal to max is rejected and the two differ by at least
        // one mg/dL.
        require(minGlucoseMgDl < maxGlucoseMgDl) {
            "minGlucoseMgDl ($minGlucoseMgDl) must be less than maxGlucoseMgDl ($maxGlucoseMgDl)"
        }
        // Zero or negative ceilings fail. Milliunits are thousandths of a unit, so 15000 means
        // 15.0 U/hr.
        require(maxBasalRateMilliunits in 1..ABSOLUTE_MAX_BASAL_MILLIUNITS) {
            "maxBasalRateMilliunits ($maxBasalRateMilliunits) must be in 1..$ABSOLUTE_MAX_BASAL_MILLIUNITS"
        }
        require(maxBolusDoseMilliunits in 1..ABSOLUTE_MAX_BOLUS_MILLIUNITS) {
            "maxBolusDoseMilliunits ($maxBolusDoseMilliunits) must be in 1..$ABSOLUTE_MAX_BOLUS_MILLIUNITS"
        }
    }

    companion object {
        // Absolute safety limits.
        const val ABSOLUTE_MIN_GLUCOSE = 20
        const val ABSOLUTE_MAX_GLUCOSE = 500
        const val ABSOLUTE_MAX_BASAL_MILLIUNITS = 15000  // 15.0 U/hr
        const val ABSOLUTE_MAX_BOLUS_MILLIUNITS = 25000  // 25.0 U

        // Default limits for general usage — same as absolutes
        const val DEFAULT_MIN_GLUCOSE = ABSOLUTE_MIN_GLUCOSE
        const val DEFAULT_MAX_GLUCOSE = ABSOLUTE_MAX_GLUCOSE
        const val DEFAULT_MAX_BASAL_MILLIUNITS = ABSOLUTE_MAX_BASAL_MILLIUNITS
        const val DEFAULT_MAX_BOLUS_MILLIUNITS = ABSOLUTE_MAX_BOLUS_MILLIUNITS

        /**
         * Create safe limits that clamp to absolute bounds.
         *
         * Uses coerceIn to ensure values remain within valid ranges,
         * with maxGlucoseMgDl always greater than minGlucoseMgDl.
         */
        fun safeOf(
            minGlucoseMgDl: Int = DEFAULT_MIN_GLUCOSE,
            maxGlucoseMgDl: Int = DEFAULT_MAX_GLUCOSE,
            maxBasalRateMilliunits: Int = DEFAULT_MAX_BASAL_MILLIUNITS,
            maxBolusDoseMilliunits: Int = DEFAULT_MAX_BOLUS_MILLIUNITS,
        ): SafetyLimits {
            // Clamp to absolute bounds
            val safeMin = minGlucoseMgDl.coerceIn(ABSOLUTE_MIN_GLUCOSE, ABSOLUTE_MAX_GLUCOSE - 1) // leave room for max
            // safeMin is capped at 499, so this range is never empty and max stays above min: for
            // example, safeOf(600, 10) gives min 499 and max 500.
            val safeMax = maxGlucoseMgDl.coerceIn(safeMin + 1, ABSOLUTE_MAX_GLUCOSE)
            val safeBasal = maxBasalRateMilliunits.coerceIn(1, ABSOLUTE_MAX_BASAL_MILLIUNITS)
            val safeBolus = maxBolusDoseMilliunits.coerceIn(1, ABSOLUTE_MAX_BOLUS_MILLIUNITS)

            // The clamped values satisfy every init check, so this construction never throws.
            return SafetyLimits(
                minGlucoseMgDl = safeMin,
                maxGlucoseMgDl = safeMax,
                maxBasalRateMilliunits = safeBasal,
                maxBolusDoseMilliunits = safeBolus,
            )
        }
    }
}
