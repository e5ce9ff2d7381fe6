/*
 * From the app's start: the NFC test screen and the NFC collector (SensorActivator),
 * opened from Settings' experimental sensor tools and from each other, reading the stand-in tag
 * of stubs/nfc through the phone's reader-mode callback.
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.tech.TagTechnology.ISO_DEP
import android.nfc.tech.TagTechnology.NFC_A
import android.nfc.tech.TagTechnology.NFC_V
import android.os.Looper
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast
import pl.elbenex.mglycemia.core.ble.read.SensorMessageState
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs
import stubs.nfc.StandInTag

/**
 * Runs under Robolectric with a fixed screen size and the StandInTag Reader and Iso shadows
 * installed, so the screens' NfcAdapter and IsoDep calls land in those shadows, where the tests
 * read back the reader flags and the frames the tag received.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [StandInTag.Reader::class, StandInTag.Iso::class])
class NfcToolsTest {

    /**
     * A getter, so each use fetches the current application, cast to PumpApp to reach its
     * controller.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PumpApp
    /**
     * Every activity controller a test builds, oldest first; tearDown and open walk it in reverse
     * so newer screens are destroyed before the ones beneath them.
     */
    private val stops = mutableListOf<ActivityController<*>>()
    /**
     * The four-byte UID shared by the NfcA tags; the test screen shows it as 04:A1:B2:C3 and the
     * collector trace as 04 A1 B2 C3.
     */
    private val uid = byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte())
    /**
     * Extracted on each use, so its flags are whatever the activity that last set reader mode
     * asked for.
     */
    private val reader get() = Shadow.extract<StandInTag.Reader>(NfcAdapter.getDefaultAdapter(app))

    @After
    fun tearDown() {
        // Newest first, then the main looper is idled so callbacks posted by pause, stop and
        // destroy run before the next test starts.
        stops.reversed().forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A phone with NFC; from the app's start to Settings with the experimental sensor tools on. */
    private fun settingsWithSensorTools() {
        // Declares the NFC system feature on the shadow package manager before any screen is
        // built.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // The risk notice and onboarding are marked done before the dashboard exists, so its setup
        // begins past those steps.
        RiskNotice.accept(app)
        OnboardingPrefs.setDone(app)
        // Granted up front so no runtime permission request stands between the dashboard and
        // Settings.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN)
        // Records an update check as just made; apply() updates the in-memory preferences at once,
        // so the dashboard built next sees it.
        app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", System.currentTimeMillis()).apply()
        // setup() takes the dashboard through create, start, resume and visible before Settings is
        // clicked.
        stops += Robolectric.buildActivity(PumpDashboardActivity::class.java).setup()
        Screen.click(app.getString(R.string.nav_settings))
        // With the tools still off the NFC test entry is absent, which shows the switch below is
        // what brings it in.
        assertFalse(Screen.texts().contains(app.getString(R.string.nfc_test_title)))
        // Switched on through the controller after Settings is already shown, so the entries
        // appear only by the screen reacting to the change.
        app.controller.setExperimentalSensorTools(true)
    }

    /** Clicks [button] and opens the activity it started in place of the screens before it (their windows go). */
    private fun <T : android.app.Activity> open(button: String, type: Class<T>): T {
        // The click only records the start intent in the shadow application; Robolectric does not
        // launch it, so the next line takes it from there.
        Screen.click(button)
        val intent = shadowOf(app).nextStartedActivity
        // Fails on the wrong target before any screen is torn down.
        assertEquals(type.name, intent.component?.className)
        // All earlier screens are destroyed and forgotten, so only the new activity holds reader
        // mode and Screen.texts sees just its window.
        stops.reversed().forEach { it.pause().stop().destroy() }
        stops.clear()
        // Built from the recorded intent so any extras arrive as the app sent them; the controller
        // is kept for teardown.
        return Robolectric.buildActivity(type, intent).setup().also { stops += it }.get()
    }

    /**
     * Idles the looper, returns the first non-null value, and otherwise sleeps 20 ms of real time
     * and tries again; after 20 s of wall clock check() throws with the texts on screen.
     */
    private fun <T : Any> await(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            Screen.idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${Screen.texts()}" }
            Thread.sleep(20)
        }
    }

    /**
     * Finds the status line by its label and colon; first() throws if none is shown, and the text
     * may run over several lines.
     */
    private fun statusLine() = Screen.texts().first { it.startsWith(app.getString(R.string.sensor_activator_status) + ":") }

    @Test
    fun nfcTestScreenShowsTagBesidePumpSensorStateCopiesReportAndOpensCollector() {
        settingsWithSensorTools()
        open(app.getString(R.string.nfc_test_title), SensorNfcActivity::class.java)
        // The pump's status report (the pump stand-in's part) as the controller holds it.
        @Suppress("UNCHECKED_CAST")
        val state = PumpController::class.java.getDeclaredField("_state").apply { isAccessible = true }
            .get(app.controller) as MutableStateFlow<PumpUiState>
        // copy() keeps every other field, so the pump column shows connected yes, paired no, 90
        // min and the warm-up message and phase.
        state.value = state.value.copy(sensorConnected = true, sensorPaired = false, sensorSessionMinutes = 90,
            sensorMessage = SensorMessageState.WARM_UP)
        // The test screen asks for all four reader technologies; the collector later asks for the
        // same set without B.
        val flags = NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or
            NfcAdapter.FLAG_READER_NFC_V
        assertEquals(flags, reader.flags)
        // Before any tag arrives the waiting text is shown.
        assertTrue(Screen.texts().contains(app.getString(R.string.nfc_test_waiting)))

        // holdTo hands the tag to the adapter, whose reader callback the test screen registered;
        // its result must be true.
        assertTrue(StandInTag(uid, NFC_A, ISO_DEP).holdTo(NfcAdapter.getDefaultAdapter(app)))
        val texts = Screen.texts()
        val yes = app.getString(R.string.sensor_answer_yes)
        val no = app.getString(R.string.sensor_answer_no)
        // Each label must be followed directly by its value in Screen.texts order; a missing label
        // gives index -1, so the value compared is the first text, and the label is the failure
        // message.
        for ((label, value) in listOf(R.string.nfc_test_available to yes, R.string.nfc_test_uid to "04:A1:B2:C3",
            R.string.nfc_test_tech to "NfcA, IsoDep", R.string.sensor_pump_state to app.getString(R.string.sensor_msg_warmup),
            R.string.sensor_connected_label to yes, R.string.sensor_paired_label to no,
            R.string.sensor_session_age to "90 min", R.string.nfc_test_phase to app.getString(R.string.sensor_phase_warmup))) {
            val at = texts.indexOf(app.getString(label))
            assertEquals(app.getString(label), value, texts.getOrNull(at + 1))
        }

        // Copying puts the report on the system clipboard; primaryClip!! fails if nothing was
        // placed there.
        Screen.click(app.getString(R.string.nfc_test_copy))
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied report uses the colon UID, the raw message name with its number in
        // parentheses and true/false, not the localized yes/no shown on screen.
        for (line in listOf("UID: 04:A1:B2:C3", "Technologies: NfcA, IsoDep", "Pump sensor message: WARM_UP (8)",
            "Sensor connected: true", "Sensor paired: false", "Sensor session minutes: 90")) {
            assertTrue(clip, clip.lines().contains(line))
        }
        assertEquals(app.getString(R.string.nfc_test_copied), ShadowToast.getTextOfLatestToast())

        // Opens the collector from the test screen's own button; open destroys the test screen
        // first, which pauses it.
        open(app.getString(R.string.settings_sensor_activator_open), SensorActivator::class.java)
        // The test screen gave up reader mode when paused; the collector holds it now.
        assertEquals(NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V, reader.flags)
    }

    @Test
    fun collectorFromSettingsSelectsIsoDepTagShowsFramesAndSavesTrace() {
        settingsWithSensorTools()
        // Here the collector is opened from Settings rather than from the test screen.
        open(app.getString(R.string.settings_sensor_activator_open), SensorActivator::class.java)
        // Before any tag the status reads the label, a colon and the waiting text.
        assertEquals("${app.getString(R.string.sensor_activator_status)}: ${app.getString(R.string.sensor_activator_waiting)}", statusLine())
        val tag = StandInTag(uid, NFC_A, ISO_DEP)
        assertTrue(tag.holdTo(NfcAdapter.getDefaultAdapter(app)))

        // singleOrNull stays null while there is no matching file or more than one, so the wait
        // ends only when exactly one trace file exists in the cache directory.
        val log = await("the trace file") { app.cacheDir.listFiles { f -> f.name.startsWith("sensor_nfc_") }?.singleOrNull() }
        // The name is sensor_nfc_, eight digits, an underscore, six digits and .log.
        assertTrue(log.name, log.name.matches(Regex("sensor_nfc_\\d{8}_\\d{6}\\.log")))
        // The tag received exactly one frame, shown as uppercase two-digit hex bytes joined by
        // spaces.
        assertEquals(listOf("00 A4 04 00 00"), tag.received.map { b -> b.joinToString(" ") { "%02X".format(it) } })
        // The expected trace: UID, technologies, the IsoDep connect line with its maximum length,
        // then each frame sent as TX and each reply as RX, ending in a newline.
        val trace = "UID: 04 A1 B2 C3\nTech: NfcA, IsoDep\nIsoDep connected, maxTransceiveLength=253\nTX 00 A4 04 00 00\nRX 90 00\n"
        // The status changes again after the file is written, so the wait is for the saved-message
        // ending.
        await("the saved status") {
            statusLine().takeIf { it.endsWith(app.getString(R.string.sensor_activator_saved, log.name)) }
        }
        assertEquals("${app.getString(R.string.sensor_activator_status)}: ${app.getString(R.string.sensor_activator_connected)}\n" +
            app.getString(R.string.sensor_activator_saved, log.name), statusLine())
        // The same trace text is shown on screen as a single text.
        assertTrue(Screen.texts().contains(trace))
        // Because the trace ends in a newline, lines() yields a last empty string, so joining from
        // the fourth line on rebuilds that final newline; the third line is not checked.
        val saved = log.readText().lines()
        assertEquals("MGlikemia NFC collector", saved[0])
        assertTrue(saved[1], saved[1].matches(Regex("Captured: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals(trace, saved.drop(3).joinToString("\n"))
    }

    @Test
    fun collectorReportsTagWithoutIsoDepAndTagLostDuringSelect() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // The collector is built directly, without the dashboard or Settings; only the NFC feature
        // is set.
        stops += Robolectric.buildActivity(SensorActivator::class.java).setup()
        val status = app.getString(R.string.sensor_activator_status)

        // An NFC-V label: no IsoDep, so nothing is sent; the status and trace say so and are saved.
        val label = StandInTag(byteArrayOf(0xE0.toByte(), 0x04, 0x01, 0x50), NFC_V)
        // An NfcV tag with its own UID, holding no IsoDep technology.
        assertTrue(label.holdTo(NfcAdapter.getDefaultAdapter(app)))
        // The no-IsoDep status is followed by a newline, so a second line follows on the status.
        await("no-IsoDep status") { statusLine().takeIf { it.startsWith("$status: ${app.getString(R.string.sensor_activator_no_isodep)}\n") } }
        assertTrue(Screen.texts().contains("UID: E0 04 01 50\nTech: NfcV\nIsoDep: not available on this tag\n"))
        // Without IsoDep no frame reaches the tag.
        assertTrue(label.received.isEmpty())

        // A tag pulled away before it answers: the error status, and the trace ends in the error.
        val lost = StandInTag(uid, NFC_A, ISO_DEP).apply { answersBeforeLost = 0 }
        // With answersBeforeLost at 0 the first exchange fails, so the trace goes from the connect
        // line straight to the error with no TX or RX line.
        assertTrue(lost.holdTo(NfcAdapter.getDefaultAdapter(app)))
        await("error status") { statusLine().takeIf { it.startsWith("$status: ${app.getString(R.string.sensor_activator_error, "Tag was lost.")}\n") } }
        // The first tag's trace begins with another UID, so this finds the lost tag's trace.
        val trace = Screen.texts().first { it.startsWith("UID: 04 A1 B2 C3") }
        assertTrue(trace, trace.endsWith("maxTransceiveLength=253\nERROR: TagLostException: Tag was lost.\n"))
        // Both tags saved a file, so the newest by modification time is the lost tag's;
        // listFiles!! and maxBy throw if there are none.
        val newest = app.cacheDir.listFiles { f -> f.name.startsWith("sensor_nfc_") }!!.maxBy { it.lastModified() }
        // The saved file ends with the exact trace shown on screen.
        assertTrue(newest.readText().endsWith(trace))
    }

    @Test
    fun phoneWithoutNfcShowsNoAdapterAndScreensStillOpen() {
        // The shadow adapter reports no NFC hardware, so both screens open with no adapter.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        stops += Robolectric.buildActivity(SensorNfcActivity::class.java).setup()
        val texts = Screen.texts()
        // The value right after the availability label is the localized no.
        assertEquals(app.getString(R.string.sensor_answer_no), texts[texts.indexOf(app.getString(R.string.nfc_test_available)) + 1])
        assertTrue(texts.contains(app.getString(R.string.nfc_test_waiting)))
        // The button still starts the collector; the test screen stays in stops beneath it.
        Screen.click(app.getString(R.string.settings_sensor_activator_open))
        stops += Robolectric.buildActivity(SensorActivator::class.java, shadowOf(app).nextStartedActivity).setup()
        // Even without an adapter the collector shows the waiting status.
        assertEquals("${app.getString(R.string.sensor_activator_status)}: ${app.getString(R.string.sensor_activator_waiting)}", statusLine())
    }
}
