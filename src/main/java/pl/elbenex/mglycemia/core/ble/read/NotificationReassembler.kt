/*
 * Rebuilds transport frames from BLE notification chunks: offer stores a copy of each chunk and
 * keeps a running byte total, and a chunk shorter than the PDU size makes PduFramer.reassemble
 * join the pending chunks before the state is cleared.
 */
package pl.elbenex.mglycemia.core.ble.read

import pl.elbenex.mglycemia.core.ble.protocol.PduFramer

/**
 * Accumulates BLE notification chunks into complete transport frames.
 *
 * A notification shorter than [maxPduSize] signals the end of a frame; anything that fills
 * [maxPduSize] is an intermediate fragment and the caller should keep waiting.
 * Reassembled frames are capped at [maxFrameSize] bytes.
 */
class NotificationReassembler(
    private val maxPduSize: Int = 20,
    private val maxFrameSize: Int = MAX_FRAME_SIZE,
) {
    /**
     * Chunks of the current frame in arrival order; accumulated equals their summed length.
     */
    private val fragments = ArrayList<ByteArray>()
    private var accumulated = 0

    fun hasPartialFrame(): Boolean = fragments.isNotEmpty()

    fun fragmentCount(): Int = fragments.size

    fun reset() {
        fragments.clear()
        accumulated = 0
    }

    /**
     * Offers a notification value. Returns a complete reassembled frame when the value is
     * shorter than [maxPduSize] (end of frame), otherwise returns `null` and waits for more.
     *
     * @throws MedtronicReadException if the accumulated frame exceeds [maxFrameSize]
     * @return the reassembled frame, or `null` if more fragments are expected
     */
    @Throws(MedtronicReadException::class)
    fun offer(pdu: ByteArray): ByteArray? {
        // An empty value neither extends nor ends a frame.
        if (pdu.isEmpty()) return null
        fragments.add(pdu.copyOf())
        accumulated += pdu.size
        // The check runs after adding, so a frame of exactly maxFrameSize passes: by default, 25
        // full chunks plus 12 bytes reach 512 and succeed, while 13 bytes would throw.
        if (accumulated > maxFrameSize) {
            reset()
            throw MedtronicReadException(
                "Reassembled frame exceeds $maxFrameSize bytes; aborting read",
            )
        }
        // With 20-byte PDUs, chunks of 20, 20 and 5 bytes give a 45-byte frame; a frame whose size
        // is a multiple of maxPduSize ends only through flush.
        return if (pdu.size < maxPduSize) {
            val frame = PduFramer.reassemble(fragments)
            reset()
            frame
        } else {
            null
        }
    }

    /** Force-flushes whatever has accumulated. */
    fun flush(): ByteArray {
        val frame = PduFramer.reassemble(fragments)
        reset()
        return frame
    }

    companion object {
        // Default upper bound for a reassembled frame, in bytes.
        const val MAX_FRAME_SIZE = 512
    }
}
