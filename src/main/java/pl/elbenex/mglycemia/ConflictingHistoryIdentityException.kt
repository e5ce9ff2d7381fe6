package pl.elbenex.mglycemia

/**
 * Thrown when a raw history entry's identity conflicts with one already seen
 * for the same source.
 */
class ConflictingHistoryIdentityException(
    val sourceId: String,
    val sequenceNumber: Int,
    message: String =
        "Conflicting raw history identity; use a new source ID after a pump log reset"
) : IllegalStateException(message)
