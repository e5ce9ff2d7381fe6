/*
 * Keeps a single window of insulin events keyed by data version and bucket size, and serves any
 * sub-range of it by filtering. Both methods are synchronized, so a reader never sees the fields
 * of two different puts mixed together.
 */
package pl.elbenex.mglycemia

/**
 * Timeline window cache: a query inside the last stored window filters
 * locally; any wider range, version change, or bucket change returns null.
 */
internal class InsulinWindowCache {
    private var fromMs: Long = 0
    /**
     * Because toMs starts below fromMs, no query with toMs of zero or more passes the range check
     * before the first put.
     */
    private var toMs: Long = -1
    private var version: Long = -1
    private var bucketMs: Long = -1
    private var events: List<ChartInsulinEvent> = emptyList()

    @Synchronized
    fun get(fromMs: Long, toMs: Long, version: Long, bucketMs: Long): List<ChartInsulinEvent>? {
        if (version != this.version || bucketMs != this.bucketMs) return null
        // For example, a stored window of 100..500 can serve 200..400 but not 50..400.
        if (fromMs < this.fromMs || toMs > this.toMs) return null
        return events.filter { it.timestampMs in fromMs..toMs }
    }

    @Synchronized
    fun put(
        fromMs: Long,
        toMs: Long,
        version: Long,
        bucketMs: Long,
        events: List<ChartInsulinEvent>,
    ) {
        // Each put replaces the whole window and does not merge with it, so storing a narrower
        // range also shrinks what later gets can serve.
        this.version = version
        this.bucketMs = bucketMs
        this.fromMs = fromMs
        this.toMs = toMs
        this.events = events
    }
}
