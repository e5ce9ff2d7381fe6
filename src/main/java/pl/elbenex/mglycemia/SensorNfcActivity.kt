/*
 * Shows a read-only NFC diagnostic screen that puts what the phone's NFC reader sees of a tag
 * beside the pump controller's view of the sensor. Reader mode is switched on in onResume and off
 * in onPause. Each discovered tag is turned into an NfcReading and stored in Compose state, which
 * redraws the phone section. The pump section is redrawn from the controller's state flow. The
 * copy button joins the latest reading and pump state into plain text on the clipboard.
 */
package pl.elbenex.mglycemia

import android.content.ClipData
import android.content.ClipboardManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.elbenex.mglycemia.core.domain.model.SensorSession
import pl.elbenex.mglycemia.core.domain.model.SensorSessionPhase
import pl.elbenex.mglycemia.ui.components.ActionButton
import pl.elbenex.mglycemia.ui.components.InfoBanner
import pl.elbenex.mglycemia.ui.components.SectionCard
import pl.elbenex.mglycemia.ui.components.ValueRow
import pl.elbenex.mglycemia.ui.components.sensorMessageRes
import pl.elbenex.mglycemia.ui.theme.MGlycemiaTheme
import pl.elbenex.mglycemia.ui.theme.GlucoseHigh
import pl.elbenex.mglycemia.ui.theme.GlucoseInRangeText
import pl.elbenex.mglycemia.ui.theme.rememberThemeDark
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Read-only NFC diagnostic. It shows what the phone can see of a tag over NFC
 * next to the pump's own sensor state, and can copy both to the clipboard.
 */
class SensorNfcActivity : AppCompatActivity() {
    /**
     * Stays null on devices without NFC hardware, so every adapter call below goes through a safe
     * call and does nothing there.
     */
    private var adapter: NfcAdapter? = null
    /**
     * Backed by Compose snapshot state, so assigning a new reading recomposes the screen; null
     * until the first tag is seen, which shows the waiting text.
     */
    private var reading: NfcReading? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = NfcAdapter.getDefaultAdapter(this)
        // Assumes the application object is PumpApp; any other Application subclass makes this
        // cast throw.
        val controller = (application as PumpApp).controller
        setContent {
            MGlycemiaTheme(darkTheme = rememberThemeDark()) {
                // Collection follows the lifecycle, so pump updates stop arriving while the
                // activity is not started.
                val st by controller.state.collectAsStateWithLifecycle()
                Surface(color = MaterialTheme.colorScheme.background) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp)
                    ) {
                        Text(stringResource(R.string.nfc_test_title), style = MaterialTheme.typography.titleLarge)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            stringResource(R.string.nfc_test_sub),
                            style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
                        )
                        Spacer(Modifier.height(16.dp))
                        SectionCard(title = stringResource(R.string.nfc_test_section_phone)) {
                            ValueRow(stringResource(R.string.nfc_test_available),
                                stringResource(if (adapter != null) R.string.sensor_answer_yes else R.string.sensor_answer_no),
                                valueColor = if (adapter != null) GlucoseInRangeText else GlucoseHigh)
                            // Copies the delegated property into a local so the null check
                            // smart-casts and the branch below uses one consistent reading.
                            val r = reading
                            if (r == null) {
                                Spacer(Modifier.height(8.dp))
                                Text(stringResource(R.string.nfc_test_waiting), style = MaterialTheme.typography.bodyMedium)
                            } else {
                                ValueRow(stringResource(R.string.nfc_test_uid), r.uid)
                                ValueRow(stringResource(R.string.nfc_test_tech), r.technologies.joinToString(", "))
                                ValueRow(stringResource(R.string.nfc_test_seen), r.at)
                                Spacer(Modifier.height(10.dp))
                                // The lambda captures this reading and the pump state from the
                                // current composition, so the copied text matches what is on
                                // screen.
                                ActionButton(stringResource(R.string.nfc_test_copy), { copyReading(r, st) })
                            }
                        }
                        Spacer(Modifier.height(16.dp))
                        SectionCard(title = stringResource(R.string.nfc_test_section_pump)) {
                            ValueRow(stringResource(R.string.sensor_pump_state),
                                stringResource(sensorMessageRes(st.sensorMessage)))
                            ValueRow(stringResource(R.string.sensor_connected_label), answer(st.sensorConnected))
                            ValueRow(stringResource(R.string.sensor_paired_label), answer(st.sensorPaired))
                            ValueRow(stringResource(R.string.sensor_session_age),
                                st.sensorSessionMinutes?.let { stringResource(R.string.nfc_test_minutes, it) } ?: "--")
                            // The phase comes only from the session minutes; the when covers all
                            // three enum values, so adding a phase forces this mapping to change.
                            val phase = SensorSession.phase(st.sensorSessionMinutes)
                            ValueRow(stringResource(R.string.nfc_test_phase), stringResource(when (phase) {
                                SensorSessionPhase.WARM_UP -> R.string.sensor_phase_warmup
                                SensorSessionPhase.ACTIVE -> R.string.sensor_phase_active
                                SensorSessionPhase.UNKNOWN -> R.string.sensor_phase_unknown
                            }))
                            Spacer(Modifier.height(8.dp))
                            Text(stringResource(R.string.nfc_test_pump_hint),
                                style = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant))
                        }
                        Spacer(Modifier.height(16.dp))
                        ActionButton(stringResource(R.string.settings_sensor_activator_open), {
                            SensorActivator.launch(this@SensorNfcActivity)
                        })
                        Spacer(Modifier.height(16.dp))
                        InfoBanner(stringResource(R.string.nfc_test_not_activation), color = GlucoseHigh)
                        Spacer(Modifier.height(16.dp))
                        ActionButton(stringResource(R.string.nfc_test_close), { finish() })
                        Spacer(Modifier.height(24.dp))
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Listens for the NFC-A, B, F and V tag families; a tag family left out of these flags is
        // not reported to onTagDiscovered.
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
            NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V
        // Reader mode only works for a resumed foreground activity, so it is enabled here and
        // paired with the disable in onPause.
        adapter?.enableReaderMode(this, ::onTagDiscovered, flags, null)
    }

    override fun onPause() {
        // Disabled before super.onPause so the reader is released while this activity is still the
        // foreground one.
        adapter?.disableReaderMode(this)
        super.onPause()
    }

    private fun onTagDiscovered(tag: Tag) {
        // Formats each ID byte as two uppercase hex digits joined by colons; for a Byte argument,
        // %X prints the unsigned value, so bytes 0x04 and 0xA2 give "04:A2". A null or empty ID
        // shows a dash.
        val uid = tag.id?.takeIf { it.isNotEmpty() }?.joinToString(":") { "%02X".format(Locale.US, it) } ?: "—"
        // techList holds fully qualified class names, so "android.nfc.tech.NfcV" becomes "NfcV";
        // entries that end in a dot would leave nothing and are dropped.
        val techs = tag.techList.map { it.substringAfterLast('.') }.filter { it.isNotEmpty() }
        // Only the local time of day is kept, so readings on different days look alike.
        val now = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        // The reader callback does not run on the main thread, so the state write is posted to the
        // UI thread before Compose sees it.
        runOnUiThread { reading = NfcReading(uid, techs, now) }
    }

    /**
     * Maps the tri-state flags to localized yes, no or unknown; null means the pump has not
     * reported the value.
     */
    private fun answer(value: Boolean?): String = getString(when (value) {
        true -> R.string.sensor_answer_yes
        false -> R.string.sensor_answer_no
        null -> R.string.sensor_answer_unknown
    })

    /**
     * The labels are fixed English text, not string resources. Null connected, paired or minutes
     * values print as "null"; only the pump model and device info fall back to "unknown".
     */
    private fun copyReading(reading: NfcReading, state: PumpUiState) {
        val text = buildString {
            appendLine("MGlikemia NFC test")
            appendLine("UID: ${reading.uid}")
            appendLine("Technologies: ${reading.technologies.joinToString(", ")}")
            appendLine("Seen: ${reading.at}")
            // Writes both the enum name and its raw value, so a report still shows the pump's code
            // when the message maps to a generic name.
            appendLine("Pump sensor message: ${state.sensorMessage.name} (${state.sensorMessage.raw})")
            appendLine("Sensor connected: ${state.sensorConnected}")
            appendLine("Sensor paired: ${state.sensorPaired}")
            appendLine("Sensor session minutes: ${state.sensorSessionMinutes}")
            appendLine("Pump model: ${state.pumpModel ?: "unknown"}")
            append("Device: ${state.deviceInfo ?: "unknown"}")
        }
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The same text is used as the clip label that the system may show; setting the primary
        // clip replaces whatever the clipboard held before.
        cm.setPrimaryClip(ClipData.newPlainText("MGlikemia NFC test", text))
        Toast.makeText(this, getString(R.string.nfc_test_copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * An immutable snapshot of one tag: the formatted UID, short technology names and the time it
     * was seen as a display string.
     */
    private data class NfcReading(val uid: String, val technologies: List<String>, val at: String)
}
