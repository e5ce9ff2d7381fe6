/*
 * Computes percentiles by linear interpolation. of converts and sorts an int list and then
 * delegates to ofSorted, which throws on an empty array.
 */
package pl.elbenex.mglycemia.core.domain.analytics

import kotlin.math.floor

/**
 * Percentile math: linear interpolation between adjacent ranks,
 * index `p*(n-1)`.
 */
object AgpPercentiles {

    /** Linear-interpolated percentile of an already-sorted array. [p] in 0..1. */
    fun ofSorted(sorted: DoubleArray, p: Double): Double {
        require(sorted.isNotEmpty()) { "percentile of an empty series" }
        if (sorted.size == 1) return sorted[0]
        // A p outside 0..1 is clamped. For example, p=0.25 over 5 values gives idx 1.0.
        val idx = p.coerceIn(0.0, 1.0) * (sorted.size - 1)
        val lo = floor(idx).toInt()
        // Capping hi keeps p=1 in bounds. For example, idx 2.5 averages sorted[2] and sorted[3].
        val hi = minOf(lo + 1, sorted.size - 1)
        val frac = idx - lo
        return sorted[lo] + frac * (sorted[hi] - sorted[lo])
    }

    /** [p]-th percentile of unsorted [values]; null when empty. */
    fun of(values: List<Int>, p: Double): Double? {
        if (values.isEmpty()) return null
        return ofSorted(DoubleArray(values.size) { values[it].toDouble() }.apply { sort() }, p)
    }
}
