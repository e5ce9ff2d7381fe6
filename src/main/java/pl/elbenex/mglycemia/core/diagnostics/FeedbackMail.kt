/*
 * Builds a feedback mail body: the header, a blank line, the prompt, a blank line, then the newest
 * log lines that fit in maxChars, kept in chronological order. Lines matching the glucose pattern
 * are removed first, then the rest are trimmed, capped and packed into the remaining budget.
 */
package pl.elbenex.mglycemia.core.diagnostics

/**
 * Composes the prefilled "Send feedback" e-mail body: the header, the prompt, then as many
 * log lines as fit under a character budget (newest kept first). Lines mentioning
 * glucose/readings are stripped so a shared mail never leaks CGM values.
 */
object FeedbackMail {
    /** Default body cap in characters. */
    const val MAX_BODY_CHARS = 3000

    /** Per-line character cap. */
    private const val MAX_LINE_CHARS = 160

    /** Lines that look like they carry glucose data are dropped before anything is tailed. */
    private val GLUCOSE_LINE = Regex(
        "(?i)glucose|gluk|glyc|mg/dl|mgdl|\\bmmol\\b|\\b\\d{2,3}\\s*mg\\b",
    )

    /**
     * @param header the header block
     * @param prompt text placed between the header and the log lines
     * @param lines raw log-tail lines, oldest first
     * @param maxChars total body budget
     */
    fun build(header: String, prompt: String, lines: List<String>, maxChars: Int = MAX_BODY_CHARS): String {
        // The filter tests the untrimmed line, so a glucose word past the 160-character cut still
        // drops it; lines left empty after trimming are discarded.
        val tail = lines
            .filterNot { GLUCOSE_LINE.containsMatchIn(it) }
            .map { it.trim().take(MAX_LINE_CHARS) }
            .filter { it.isNotEmpty() }

        val skeleton = header + "\n\n" + prompt + "\n\n"
        // budget starts negative when header and prompt exceed maxChars; then no line is added and
        // the result is longer than maxChars.
        var budget = maxChars - skeleton.length
        val picked = ArrayDeque<String>()
        for (line in tail.asReversed()) {   // newest first, lands in chronological order
            // Each line is charged one extra character for its newline, which leaves one spare
            // because the last line has none; e.g. budget 10 takes "ef" (3), then "abcd" (5),
            // leaving 2.
            val cost = line.length + 1
            // Stopping at the first line that does not fit, rather than skipping it, keeps the
            // picked lines a contiguous tail of the log.
            if (cost > budget) break
            picked.addFirst(line)
            budget -= cost
        }
        return skeleton + picked.joinToString("\n")
    }
}
