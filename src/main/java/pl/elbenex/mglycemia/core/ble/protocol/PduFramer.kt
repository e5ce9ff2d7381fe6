package pl.elbenex.mglycemia.core.ble.protocol

/**
 * Joins the PDUs of one transport frame, in arrival order, into the frame's bytes.
 */
object PduFramer {
    fun reassemble(pdus: List<ByteArray>): ByteArray {
        val frame = ByteArray(pdus.sumOf { it.size })
        var offset = 0
        for (pdu in pdus) {
            pdu.copyInto(frame, offset)
            offset += pdu.size
        }
        return frame
    }
}
