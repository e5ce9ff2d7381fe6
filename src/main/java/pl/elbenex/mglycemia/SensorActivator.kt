/*
 * An activity that, while in the foreground, puts the NFC adapter into reader mode and probes each
 * tag it sees. onResume and onPause bracket reader mode, and the reader callback passes the tag to
 * onTagDiscovered. That method runs probe off the main thread, then writes the returned status and
 * trace into two Compose state fields that the setContent tree reads. The trace is also saved to a
 * file, and a successful save adds a saved message under the status.
 */
package pl.elbenex.mglycemia

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elbenex.mglycemia.ui.theme.MGlycemiaTheme
import pl.elbenex.mglycemia.ui.theme.rememberThemeDark
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Developer-only NFC collector — reads the UID, tech list, IsoDep historical bytes and
 * the answer to a bare SELECT APDU from a tag, shows the trace inline and keeps an
 * on-disk copy in `cacheDir/sensor_nfc_YYYYMMDD_HHmmss.log`.
 */
class SensorActivator : AppCompatActivity() {

    /**
     * Null when the device has no NFC adapter. Every use goes through ?., so on such a device the
     * screen still renders and stays on the waiting status.
     */
    private var adapter: NfcAdapter? = null
    /**
     * Snapshot state, so each assignment recomposes the status line. It is assigned in onCreate
     * and otherwise only from coroutines on lifecycleScope.
     */
    private var status by mutableStateOf("")
    /**
     * Empty until the first probe finishes. It is never cleared afterwards, so it keeps the last
     * tag's trace.
     */
    private var framesText by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = NfcAdapter.getDefaultAdapter(this)
        // Set before setContent so the first composition already shows the waiting text.
        status = getString(R.string.sensor_activator_waiting)

        setContent {
            MGlycemiaTheme(darkTheme = rememberThemeDark()) {
                Surface(color = MaterialTheme.colorScheme.background) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = stringResource(R.string.sensor_activator_title),
                            style = MaterialTheme.typography.titleLarge
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = stringResource(R.string.sensor_activator_desc),
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = "${stringResource(R.string.sensor_activator_status)}: $status",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = stringResource(R.string.sensor_activator_frames),
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        )
                        // The frames label is always drawn, but the trace and its spacer appear
                        // only after a probe has produced text.
                        if (framesText.isNotEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            Text(
                                text = framesText,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontFamily = FontFamily.Monospace
                                )
                            )
                        }
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Tags are delivered only between onResume and onPause. Only NFC-A, NFC-F and NFC-V
        // polling is requested, so a tag reachable only over NFC-B is not reported.
        adapter?.enableReaderMode(
            this,
            { tag -> onTagDiscovered(tag) },
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_F or
                NfcAdapter.FLAG_READER_NFC_V,
            null
        )
    }

    /**
     * Reader mode is turned off before the superclass pause so the adapter stops polling while
     * this activity is still the foreground one.
     */
    override fun onPause() {
        adapter?.disableReaderMode(this)
        super.onPause()
    }

    private fun onTagDiscovered(tag: Tag) {
        lifecycleScope.launch {
            // connect and transceive block on the radio, so probe runs on the IO dispatcher.
            // Execution then resumes on lifecycleScope's main dispatcher, where the state fields
            // are assigned.
            val (statusText, frames) = withContext(Dispatchers.IO) { probe(tag) }
            status = statusText
            framesText = frames
            // probe always returns at least the UID and Tech lines, so every finished probe is
            // saved. The saved message then goes under the status assigned above.
            if (frames.isNotEmpty()) {
                saveToFile(frames)
            }
        }
    }

    /**
     * Reads UID, tech list and, over IsoDep, the historical bytes plus one SELECT
     * exchange. Returns a human status line and the text trace.
     */
    internal fun probe(tag: Tag): Pair<String, String> {
        val log = StringBuilder()
        // A null or empty ID is shown as a dash rather than an empty hex string.
        val uid = tag.id?.takeIf { it.isNotEmpty() }?.let(::toHex) ?: "—"
        log.append("UID: $uid").append('\n')
        // Only the simple class name is kept, e.g. android.nfc.tech.IsoDep becomes IsoDep.
        val techs = tag.techList.joinToString(", ") { it.substringAfterLast('.') }
        log.append("Tech: $techs").append('\n')

        // Tags without IsoDep return early with the no-IsoDep status and a three-line trace. No
        // connection is attempted.
        val iso = IsoDep.get(tag)
            ?: return getString(R.string.sensor_activator_no_isodep) to
                log.append("IsoDep: not available on this tag\n").toString()

        return try {
            iso.connect()
            log.append("IsoDep connected, maxTransceiveLength=${iso.maxTransceiveLength}").append('\n')
            val historicalBytes = iso.historicalBytes
            // When there are no historical bytes the line is skipped rather than printed empty.
            if (historicalBytes != null) {
                log.append("Historical: ${toHex(historicalBytes)}").append('\n')
            }
            // SELECT by name with an empty AID
            val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, 0x00)
            // TX and RX are appended only after transceive returns. If the exchange throws, the
            // trace has no TX line and ends with the ERROR line instead.
            val response = iso.transceive(select)
            log.append("TX ${toHex(select)}").append('\n')
            log.append("RX ${toHex(response)}").append('\n')
            getString(R.string.sensor_activator_connected) to log.toString()
        } catch (e: Exception) {
            // Lines gathered before the failure stay in the trace. The status shows the exception
            // message, or the class name when the message is null.
            log.append("ERROR: ${e.javaClass.simpleName}: ${e.message}").append('\n')
            getString(R.string.sensor_activator_error, e.message ?: e.javaClass.simpleName) to log.toString()
        } finally {
            // Runs on both the success and failure paths. runCatching keeps a failing close from
            // replacing the value already being returned.
            runCatching { iso.close() }
        }
    }

    private fun saveToFile(content: String) {
        // Any failure in formatting, building the file or writing it is silently dropped, so the
        // status keeps the probe's text.
        runCatching {
            // Locale.US keeps the digits ASCII, so the file name does not depend on the device
            // locale.
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val file = File(cacheDir, "sensor_nfc_$ts.log")
            val captured = "Captured: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}"
            // The header and the capture line sit above a blank line, followed by the same trace
            // shown on screen.
            file.writeText("MGlikemia NFC collector\n" + captured + "\n\n" + content)
            status += "\n" + getString(R.string.sensor_activator_saved, file.name)
        }
    }

    /**
     * Each byte becomes two uppercase hex digits joined by single spaces. Formatting a Byte treats
     * it as unsigned, so 0xA4 prints as A4 rather than a negative value.
     */
    private fun toHex(bytes: ByteArray): String = bytes.joinToString(" ") {
        "%02X".format(Locale.US, it)
    }

    companion object {
        /**
         * Starts this screen from any context with a plain explicit intent and no extras.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, SensorActivator::class.java))
        }
    }
}
