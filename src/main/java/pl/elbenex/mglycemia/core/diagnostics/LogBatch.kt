package pl.elbenex.mglycemia.core.diagnostics

/**
 * One batch of log lines of a single kind, captured at one time.
 */
data class LogBatch(
    val kind: String,          // "app" | "logcat"
    val capturedAtMs: Long,
    val lines: List<String>,
)
