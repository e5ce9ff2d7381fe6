// Stand-in for an NFC tag (a sensor's NFC front end) held to the phone, and the reader shadows that reach it.
package stubs.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/**
 * A tag with the ID [uid] and the technologies [techs] (TagTechnology ids). [holdTo] brings it into
 * the field of the phone's reader: an app in reader mode gets its Tag when the reader polls one of
 * the tag's RF families (NFC-A/B/F/V). Over IsoDep it answers as an ISO/IEC 7816-4 card: SELECT by
 * name (00 A4 04 ..) gives 90 00, another SELECT 6A 86, another instruction 6D 00, another class
 * 6E 00, a frame shorter than a header 67 00. [received] keeps the frames it got; after
 * [answersBeforeLost] answers it has left the field and an exchange fails with TagLostException.
 */
class StandInTag(private val uid: ByteArray, private vararg val techs: Int) {

    val received: MutableList<ByteArray> = CopyOnWriteArrayList()
    @Volatile var answersBeforeLost = Int.MAX_VALUE

    /** Returns false when the reader is off or polls none of the tag's RF families. */
    fun holdTo(adapter: NfcAdapter): Boolean {
        val reader = Shadow.extract<Reader>(adapter)
        if (techs.none { reader.flags and (POLLED[it] ?: 0) != 0 }) return false
        val tag = Tag.createMockTag(uid, techs, Array(techs.size) { Bundle() }, System.nanoTime())
        placed[tag] = this
        reader.dispatchTagDiscovered(tag)
        return true
    }

    internal fun exchange(frame: ByteArray): ByteArray {
        if (received.size >= answersBeforeLost) throw TagLostException("Tag was lost.")
        received += frame
        val sw = when {
            frame.size < 4 -> 0x6700
            frame[0] != 0x00.toByte() -> 0x6E00
            frame[1] != 0xA4.toByte() -> 0x6D00
            frame[2] == 0x04.toByte() -> 0x9000
            else -> 0x6A86
        }
        return byteArrayOf((sw shr 8).toByte(), sw.toByte())
    }

    companion object {
        private val placed: MutableMap<Tag, StandInTag> = Collections.synchronizedMap(WeakHashMap())
        private val POLLED = mapOf(
            TagTechnology.NFC_A to NfcAdapter.FLAG_READER_NFC_A, TagTechnology.NFC_B to NfcAdapter.FLAG_READER_NFC_B,
            TagTechnology.NFC_F to NfcAdapter.FLAG_READER_NFC_F, TagTechnology.NFC_V to NfcAdapter.FLAG_READER_NFC_V,
        )
        internal fun on(tag: Tag?): StandInTag? = tag?.let { placed[it] }
    }

    /** The phone's reader: keeps the reader-mode flags the foreground activity asked for. */
    @Implements(NfcAdapter::class)
    class Reader : ShadowNfcAdapter() {
        @Volatile var flags = 0

        @Implementation
        override fun enableReaderMode(activity: Activity, callback: NfcAdapter.ReaderCallback?, flags: Int, extras: Bundle?) {
            super.enableReaderMode(activity, callback, flags, extras)
            this.flags = flags
        }

        @Implementation
        override fun disableReaderMode(activity: Activity) {
            super.disableReaderMode(activity)
            flags = 0
        }
    }

    /** IsoDep on a held stand-in tag (NFC-A frame size) passes each frame to it. */
    @Implements(IsoDep::class)
    class Iso : ShadowIsoDep() {
        private var tag: Tag? = null

        @Implementation
        override fun __constructor__(tag: Tag) {
            this.tag = tag
            setMaxTransceiveLength(253)
        }

        @Implementation
        override fun transceive(data: ByteArray): ByteArray = on(tag)?.exchange(data) ?: super.transceive(data)
    }
}
