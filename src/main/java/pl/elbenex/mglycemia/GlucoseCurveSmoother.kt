/*
 * Turns a polyline of samples into cubic Bézier control points that do not overshoot between
 * samples. It first computes per-segment secant slopes and initial tangents, then limits the
 * tangents and places the control points.
 */
package pl.elbenex.mglycemia

/**
 * Monotone cubic Bézier control-point solver with Fritsch–Carlson
 * slope limiting. Takes sample coordinates (xs, ys) and produces the
 * two control points of each segment between consecutive samples.
 *
 * Returns a flat `DoubleArray` of length `4 * (n - 1)` in segment-major
 * order: `[cp1x, cp1y, cp2x, cp2y] * segments`, or an empty array for
 * fewer than two samples.
 */
object GlucoseCurveSmoother {

    fun monotoneControls(
        xs: DoubleArray,
        ys: DoubleArray,
    ): DoubleArray {
        val n = minOf(xs.size, ys.size)
        if (n < 2) return DoubleArray(0)
        val segs = n - 1
        val out = DoubleArray(segs * 4)

        val dx = DoubleArray(segs)
        val dy = DoubleArray(segs)
        for (i in 0 until segs) {
            dx[i] = xs[i + 1] - xs[i]
            // When successive xs are 1e-6 or less apart, the secant slope is set to 0, so the
            // segment is treated as flat.
            dy[i] = if (dx[i] > 1e-6) (ys[i + 1] - ys[i]) / dx[i] else 0.0
        }

        val m = DoubleArray(n)
        m[0] = dy[0]
        m[n - 1] = dy[segs - 1]
        // Interior tangents are the mean of the two neighbouring secants, or 0 where the secants
        // differ in sign (a local peak or dip). The endpoints copy their single adjacent secant.
        for (i in 1 until n - 1) m[i] = if (dy[i - 1] * dy[i] <= 0.0) 0.0 else (dy[i - 1] + dy[i]) / 2.0

        for (i in 0 until segs) {
            // On a flat segment both end tangents are zeroed, so the curve does not bulge above or
            // below equal values.
            if (kotlin.math.abs(dy[i]) < 1e-9) {
                m[i] = 0.0
                m[i + 1] = 0.0
                continue
            }
            val a = m[i] / dy[i]
            val b = m[i + 1] / dy[i]
            val s = a * a + b * b
            // Fritsch–Carlson condition. When the point (a, b) lies outside the radius-3 circle,
            // both tangents are scaled by 3/sqrt(s) so the segment stays monotone.
            if (s > 9.0) {
                val tau = 3.0 / kotlin.math.sqrt(s)
                m[i] = a * tau * dy[i]
                m[i + 1] = b * tau * dy[i]
            }
        }

        for (i in 0 until segs) {
            val h = xs[i + 1] - xs[i]
            // Control points sit at thirds of the segment width, along the endpoint tangents,
            // which is the Bézier form of a cubic Hermite segment.
            out[i * 4 + 0] = xs[i] + h / 3.0
            out[i * 4 + 1] = ys[i] + (m[i] * h) / 3.0
            out[i * 4 + 2] = xs[i + 1] - h / 3.0
            out[i * 4 + 3] = ys[i + 1] - (m[i + 1] * h) / 3.0
        }
        return out
    }
}
