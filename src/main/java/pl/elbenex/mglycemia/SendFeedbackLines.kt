/*
 * Fetches the live logcat buffer through LogExport.collectLogcat(400) and returns whatever
 * LogExport.keyLines keeps from it, freshly on every call.
 */
package pl.elbenex.mglycemia

/**
 * Key-line filtering of the logcat buffer for the "Send feedback" share text. The filtering itself
 * lives in [LogExport.keyLines]; this only adapts the live buffer. No Log.* here.
 */
internal object SendFeedbackLines {

    fun keyLines(): List<String> =
        LogExport.keyLines(LogExport.collectLogcat(400))
}
