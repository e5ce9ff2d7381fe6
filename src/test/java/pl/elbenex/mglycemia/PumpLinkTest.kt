/*
 * The pump link run from the app's start (first-run wizard, Pump tab buttons, PumpApp
 * launch) against the stand-in pump (stubs/pump). The 15 s poll, the 8 s history settle and the
 * 30 s retry are real delays, so each is waited for once; the manager's timeouts run on
 * Robolectric's clock.
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.android.asCoroutineDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import pl.elbenex.mglycemia.core.ble.connection.AndroidMedtronicPeripheral
import pl.elbenex.mglycemia.core.ble.connection.HandlerThreadSerialWorker
import pl.elbenex.mglycemia.core.ble.connection.MedtronicBleConnectionManager
import pl.elbenex.mglycemia.core.ble.connection.MedtronicConnectionFault
import pl.elbenex.mglycemia.core.domain.model.ConnectionState
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs
import stubs.pump.PumpAirAdvertiser
import stubs.pump.PumpAirGattServer
import stubs.pump.StandInPump

/**
 * The PumpAirGattServer and PumpAirAdvertiser shadows route the app's Bluetooth peripheral traffic
 * to StandInPump.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PumpAirGattServer::class, PumpAirAdvertiser::class])
class PumpLinkTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val controller get() = (app as PumpApp).controller
    /**
     * A fresh snapshot of the main controller's state on each read.
     */
    private val state get() = controller.state.value
    /**
     * The Bluetooth adapter from the system service; setUp enables it and the faults test switches
     * it off and on.
     */
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter
    /**
     * Controllers made by a second PumpApp in the relaunch test; tearDown disconnects them with
     * the app's own so no link outlives the test.
     */
    private val extraControllers = mutableListOf<PumpController>()
    private var dashboard: ActivityController<PumpDashboardActivity>? = null

    @Before
    fun setUp() {
        // Each test starts with a reset pump, the risk notice accepted, a fresh update check,
        // Bluetooth permissions, the BLE feature and an enabled adapter; onboarding is left to
        // launch.
        StandInPump.reset()
        RiskNotice.accept(app)
        app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", System.currentTimeMillis()).commit()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun tearDown() {
        dashboard?.pause()?.stop()?.destroy()
        (extraControllers + controller).forEach { it.disconnect() }
        StandInPump.reset()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * wizard = true leaves onboarding unfinished, so the dashboard opens on the first-run wizard.
     */
    private fun launch(wizard: Boolean = false) {
        if (!wizard) OnboardingPrefs.setDone(app)
        dashboard = Robolectric.buildActivity(PumpDashboardActivity::class.java).setup()
    }

    /**
     * Polls every 20 ms with the looper idled, 5 s by default; c picks whose connection state and
     * log go into the failure message.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 5_000, c: PumpController = controller, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            Screen.idle()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; ${c.state.value.connection}; log:\n${c.state.value.log}")
            Thread.sleep(20)
        }
    }

    /**
     * Walks the view tree depth first, each view before its children.
     */
    private fun views(v: View): Sequence<View> = sequence { yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i))) }

    /**
     * The same depth-first walk over a semantics tree.
     */
    private fun nodes(n: SemanticsNode): Sequence<SemanticsNode> = sequence { yield(n); n.children.forEach { yieldAll(nodes(it)) } }

    /** Compose lays out new content when it draws, which Robolectric does not: lay it out now. */
    private fun composeRoots(): List<ViewRootForTest> {
        Screen.idle()
        // Collects every Compose root inside each window and measures and lays it out, so
        // semantics reflect content added since the last pass.
        return Screen.roots().flatMap { views(it).filterIsInstance<ViewRootForTest>().toList() }.onEach { it.measureAndLayoutForTest() }
    }

    /** Clicks the Compose node whose whole text or description is [text] (or its clickable ancestor). */
    private fun tap(text: String) {
        // Searches the unmerged tree so each text node keeps its own text; text parts joined by
        // spaces must equal the target, while any single content description entry must equal it.
        var node: SemanticsNode? = composeRoots().asSequence().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .firstOrNull {
                it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { t -> t.text } == text ||
                    it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
            }
            ?: error("no '$text' in ${Screen.texts()}")
        // Climbs to the nearest ancestor with a click action; if there is none, node becomes null
        // and the !! below throws.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle()
    }

    /**
     * Substring match: "98" passes if any shown text contains it.
     */
    private fun assertShows(vararg texts: String) {
        composeRoots()
        val screen = Screen.texts()
        texts.forEach { text -> assertTrue("'$text' not in $screen", screen.any { it.contains(text) }) }
    }

    /**
     * All stored readings from time 0 to an hour ahead, so readings stamped just after now are
     * included.
     */
    private fun rows() = ReadingStore(app).queryReadings(0, System.currentTimeMillis() + 3_600_000)

    /**
     * A bolus record: byte 1, two zero bytes, the units and 0.0 as medFloat values, then two zero
     * bytes.
     */
    private fun bolus(units: Double) = byteArrayOf(1, 0, 0) + StandInPump.medFloat(units) + StandInPump.medFloat(0.0) + byteArrayOf(0, 0)

    @Test
    fun pairPollAndSyncHistoryThenUnpairAndPairAnotherPump() {
        // A reference time five minutes back anchors the records after it, so the history lag is about 300 s.
        val reference = Instant.ofEpochMilli(System.currentTimeMillis()).minusSeconds(300).atZone(ZoneId.systemDefault())
        // holdHandshake keeps the pump from answering until releaseHandshake, so the
        // AUTHENTICATING state can be seen; the reference record splits the year into its low byte
        // then its high byte.
        val pump = StandInPump().switchOn().apply {
            holdHandshake = true
            addHistory(15, byteArrayOf(0, reference.year.toByte(), (reference.year shr 8).toByte(), reference.monthValue.toByte(),
                reference.dayOfMonth.toByte(), reference.hour.toByte(), reference.minute.toByte(), reference.second.toByte()))
            addHistory(105, bolus(2.5))
            addHistory(153, byteArrayOf(1) + StandInPump.medFloat(0.8) + StandInPump.medFloat(1.1) + byteArrayOf(0x55))
        }
        launch(wizard = true)
        // Pairing is started from the first-run wizard's button.
        tap(app.getString(R.string.wizard_pair_cta))
        waitUntil("the handshake") { state.connection == ConnectionState.AUTHENTICATING }
        assertShows(app.getString(R.string.conn_authenticating))
        pump.releaseHandshake()
        waitUntil("the link") { state.connection == ConnectionState.CONNECTED }
        // After the link the pump's address is saved as the paired address.
        assertEquals(pump.address, PrefsCredentialStore(app).getPairedAddress())
        // This test sets no reading, so 112 and 87% come from StandInPump itself.
        waitUntil("the first poll") { state.glucoseMgDl == 112 && state.batteryPercent == 87 }
        assertShows(app.getString(R.string.wizard_pair_paired), "112", "Rising", "1.25 U", "0.850 U/h", "Auto basal", "123 U", "87%")

        pump.measure(98, -1.5)
        // 17 s covers one 15 s poll with margin.
        waitUntil("the next 15 s poll", 17_000) { state.glucoseMgDl == 98 }
        assertShows("98", "Falling slowly")
        // Each poll stores a row; the trend is kept as its name, e.g. -1.5 with 98 is stored as
        // FORTY_FIVE_DOWN.
        assertEquals(listOf(112 to "SINGLE_UP", 98 to "FORTY_FIVE_DOWN"), rows().map { it.glucoseMgDl to it.trend })
        // The reservoir is stored as 123.4 units and shown rounded as 123 U.
        assertEquals(123.4f, rows().last().reservoir!!, 0.01f)

        // The sync message is formatted with 3 and 3 for the three records.
        waitUntil("the history sync") { state.log.contains(app.getString(R.string.log_history_sync, 3, 3)) }
        assertEquals(3, state.eventsCount)
        // The reference record is 300 s back and some seconds pass while waiting, so the lag must
        // fall in 300 to 400.
        assertTrue("history lag ${state.historyLag}", (state.historyLag ?: -1) in 300..400)
        val store = ReadingStore(app)
        // The first pump's history source is kept to compare after it is unpaired.
        val firstSource = store.activeHistorySourceId
        assertEquals(3, store.latestHistorySequence(firstSource))
        // Skipping the wizard reaches the tabs.
        tap(app.getString(R.string.wizard_skip))
        tap(app.getString(R.string.nav_history))
        assertShows("1.100 U/h", "#3")
        assertTrue(state.historyLines.any { it.contains("2.50 U") })

        tap(app.getString(R.string.nav_pump))
        val name = state.localName
        assertTrue(name, PumpIdentity.isValid(name))
        assertShows("MiniMed 780G", "MMT-1886 · SN NG1234567H · FW 7.4.0", pump.address, "Paired", name, app.getString(R.string.pump_phone_compat))

        // Unpairing asks for confirmation; the dialog's positive button confirms it.
        tap(app.getString(R.string.btn_unpair))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Unpairing removes the bond, the saved address and the local name, which is regenerated,
        // and starts a new history source.
        waitUntil("the unpairing") { state.connection == ConnectionState.DISCONNECTED && !pump.isLinked }
        assertEquals(BluetoothDevice.BOND_NONE, pump.device.bondState)
        assertNull(PrefsCredentialStore(app).getPairedAddress())
        assertNotEquals(name, app.getSharedPreferences("pump_identity", 0).getString("local_name", null))
        assertShows(app.getString(R.string.pump_unpaired_state), state.localName)
        assertNotEquals(firstSource, store.activeHistorySourceId)

        // Another pump whose records reuse the sequence numbers 1 and 2 syncs from 0 beside the first pump's.
        pump.switchOff()
        // A second pump with a different address and serial; the first is switched off so only
        // this one answers.
        val other = StandInPump("66:77:88:99:AA:BB", serial = "NG7654321H").switchOn()
        other.addHistory(105, bolus(4.0))
        other.addHistory(105, bolus(1.5))
        tap(app.getString(R.string.btn_pair))
        waitUntil("the other pump") { state.connection == ConnectionState.CONNECTED && state.deviceInfo?.contains("NG7654321H") == true }
        assertEquals(other.address, PrefsCredentialStore(app).getPairedAddress())
        // 10 s allows for the history settle after the link.
        waitUntil("its history", 10_000) { state.historyLines.any { it.contains("4.00 U") } }
        // The new source reaches sequence 2 while the first pump's source keeps 3, so the reused
        // numbers do not clash.
        assertEquals(2, store.latestHistorySequence(store.activeHistorySourceId))
        assertEquals(3, store.latestHistorySequence(firstSource))
        assertNull(state.lastError)
    }

    @Test
    fun disconnectReconnectRelaunchAndRetryAfterALinkDrop() {
        val pump = StandInPump().switchOn()
        launch()
        tap(app.getString(R.string.nav_pump))
        tap(app.getString(R.string.btn_pair))
        waitUntil("the link") { state.connection == ConnectionState.CONNECTED }

        // The companion role drops the paired pump, and a start of the foreground service leaves it off.
        controller.setAppRole(PumpController.AppRole.FAMILY_COMPANION)
        waitUntil("the companion's disconnect") { state.connection == ConnectionState.DISCONNECTED && !pump.isLinked }
        // create, startCommand and destroy in one chain; the log must then hold no reconnect
        // entry.
        Robolectric.buildService(PumpForegroundService::class.java).create().startCommand(0, 1).destroy()
        Screen.idle()
        assertFalse(state.log.contains(app.getString(R.string.log_reconnect)))
        // Back in the primary role the link comes back on its own.
        controller.setAppRole(PumpController.AppRole.PRIMARY_PUMP)
        waitUntil("the link back") { state.connection == ConnectionState.CONNECTED }

        tap(app.getString(R.string.btn_disconnect))
        waitUntil("the disconnect") { state.connection == ConnectionState.DISCONNECTED && !pump.isLinked }
        tap(app.getString(R.string.btn_reconnect))
        waitUntil("the reconnect") { state.connection == ConnectionState.CONNECTED }
        // A reconnect advertises in its RECONNECT mode, as the log shows.
        assertTrue(state.log.contains("advertising RECONNECT"))

        // The user disconnects this app; a new launch of the app reconnects the paired pump.
        tap(app.getString(R.string.btn_disconnect))
        waitUntil("the second disconnect") { state.connection == ConnectionState.DISCONNECTED && !pump.isLinked }
        // A second PumpApp attached to the same base context reads the same preferences, so it
        // finds the paired address, yet has its own controller and state.
        val relaunched = PumpApp()
        ReflectionHelpers.callInstanceMethod<Any>(relaunched, "attach", ClassParameter.from(Context::class.java, app.baseContext))
        relaunched.onCreate()
        val second = relaunched.controller.also { extraControllers += it }
        waitUntil("the reconnect at launch", c = second) { second.state.value.connection == ConnectionState.CONNECTED }
        assertEquals(DeviceCompatibility.Verdict.SUPPORTED, second.state.value.deviceCompat?.verdict)

        // The pump drops the relaunched app's link: its 30 s retry brings the link back, while the
        // app the user disconnected stays disconnected past its own 30 s.
        pump.dropLink()
        // Only the relaunched controller is watched here; the first one is already disconnected.
        waitUntil("the dropped link", c = second) { second.state.value.connection == ConnectionState.DISCONNECTED }
        // A pair of headphones is connected on A2DP: the probe counts it.
        shadowOf(app.getSystemService(AudioManager::class.java))
            .addOutputDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build(), false)
        // The probe runs on the first controller while the second waits for its retry.
        controller.triggerDevProbe()
        waitUntil("the device probe") { state.devProbeResult != null }
        assertTrue(state.devProbeResult!!.contains("android release="))
        // The A2DP output added above is counted as a2dp=1.
        assertTrue(state.devProbeResult!!.contains("a2dp=1"))
        controller.clearDevProbeResult()
        assertNull(state.devProbeResult)
        // 35 s is longer than the 30 s retry.
        waitUntil("the retry", 35_000, second) { second.state.value.connection == ConnectionState.CONNECTED }
        assertTrue(second.state.value.log.contains(app.getString(R.string.log_auto_reconnect)))
        // The first controller, disconnected by the user, stays disconnected after the same 30 s.
        assertEquals(ConnectionState.DISCONNECTED, state.connection)
        assertFalse(state.log.contains(app.getString(R.string.log_auto_reconnect)))
    }

    @Test
    fun faultsShowTheirTextInTheBannerAndLogAndSensorWarmUpShowsItsMessage() {
        launch()
        tap(app.getString(R.string.nav_pump))
        // Taps pair, waits until the fault text is the last error, then finds it in the banner and
        // the log.
        fun pairEndsWith(fault: Int) {
            tap(app.getString(R.string.btn_pair))
            val text = app.getString(fault)
            waitUntil(text) { state.lastError == text }
            assertShows(text)
            assertTrue(state.log.contains(text))
        }
        // Without the BLE feature the peripheral is reported unsupported.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false)
        pairEndsWith(R.string.fault_peripheral_unsupported)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // With the adapter off and BLE scanning not always available, advertising fails.
        shadowOf(adapter).setEnabled(false)
        shadowOf(adapter).setBleScanAlwaysAvailable(false)
        pairEndsWith(R.string.fault_advertise_failed)
        shadowOf(adapter).setEnabled(true)

        // A pump at another address that refuses the bond; it is switched off afterwards so later
        // pairing does not find it.
        val refusing = StandInPump("01:02:03:04:05:06").switchOn().apply { refuseBond = true }
        pairEndsWith(R.string.fault_pairing_failed)
        refusing.switchOff()

        // A wrong handshake ends in AUTH_FAILED rather than DISCONNECTED.
        val pump = StandInPump().switchOn().apply { wrongHandshake = true }
        pairEndsWith(R.string.fault_auth_failed)
        assertEquals(ConnectionState.AUTH_FAILED, state.connection)
        assertShows(app.getString(R.string.conn_auth_failed))

        pump.wrongHandshake = false
        // The session began 30 minutes ago at a whole minute and no reading is set, so the pump
        // reports a sensor still warming up.
        pump.sessionStart = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(30, ChronoUnit.MINUTES)
        pump.measure(null)
        tap(app.getString(R.string.btn_pair))
        waitUntil("the sensor message") { state.sensorUpdating }
        tap(app.getString(R.string.nav_dashboard))
        val left = state.sensorRemainingMinutes!!
        // Depending on seconds passed since that whole minute, 89 or 90 minutes are left; 90 shows
        // as 1 h 30 min.
        assertTrue(left in 89..90)
        assertShows(app.getString(R.string.sensor_status_initializing_format, app.getString(R.string.sensor_remaining_hm, 1, left - 60)))

        // The paired pump comes back while this phone holds no bond to it.
        tap(app.getString(R.string.nav_pump))
        tap(app.getString(R.string.btn_disconnect))
        waitUntil("the disconnect") { !pump.isLinked }
        // The phone's bond to the pump is cleared on the shadow device, then reconnecting reports
        // the bond held elsewhere.
        Shadow.extract<ShadowBluetoothDevice>(pump.device).setBondState(BluetoothDevice.BOND_NONE)
        tap(app.getString(R.string.btn_reconnect))
        val text = app.getString(R.string.fault_bound_elsewhere)
        waitUntil(text) { state.lastError == text }
        assertShows(text)
        assertTrue(state.log.contains(text))
    }

    @Test
    fun pairingAndHandshakeTimeoutsEndTheAttempt() {
        // The manager's timers run on the main looper, so idleFor advances them on Robolectric's
        // clock without real waiting.
        val looper = shadowOf(Looper.getMainLooper())
        // The manager is built directly, with a main-looper scope, apart from the app's
        // controller.
        val manager = MedtronicBleConnectionManager(
            AndroidMedtronicPeripheral(app), PrefsCredentialStore(app), HandlerThreadSerialWorker("timeouts"),
            CoroutineScope(Handler(Looper.getMainLooper()).asCoroutineDispatcher()), "Mobile 123456",
        )
        fun attempt(what: String, seconds: Long, fault: MedtronicConnectionFault, phase: ConnectionState) {
            manager.startSession(doPair = true)
            waitUntil(what) { manager.connectionState.value == phase }
            // Starting the peripheral waits for the main looper; the timer is armed after it.
            waitUntil("the timer") { looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis() in (seconds - 1) * 1000..seconds * 1000 }
            // One second short of the timeout no fault may be set; two more seconds cross it.
            looper.idleFor(Duration.ofSeconds(seconds - 1))
            // Gives other threads 100 ms before checking that no fault came early.
            Thread.sleep(100)
            assertNull(manager.fault.value)
            looper.idleFor(Duration.ofSeconds(2))
            waitUntil("$fault") { manager.fault.value == fault && manager.connectionState.value == ConnectionState.DISCONNECTED }
        }
        // With no pump on, advertising runs out after 120 s.
        attempt("advertising", 120, MedtronicConnectionFault.PAIRING_TIMEOUT, ConnectionState.SCANNING)
        val pump = StandInPump().switchOn().apply { holdHandshake = true }
        // The pump holds its handshake, so the 30 s handshake timer ends the attempt.
        attempt("a silent pump", 30, MedtronicConnectionFault.HANDSHAKE_TIMEOUT, ConnectionState.AUTHENTICATING)
        // After the handshake timeout no link to the pump remains.
        assertFalse(pump.isLinked)
        // faultText maps each fault to its string resource.
        assertEquals(app.getString(R.string.fault_pairing_timeout), controller.faultText(MedtronicConnectionFault.PAIRING_TIMEOUT))
        assertEquals(app.getString(R.string.fault_handshake_timeout), controller.faultText(MedtronicConnectionFault.HANDSHAKE_TIMEOUT))
    }
}
