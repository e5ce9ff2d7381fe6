/*
 * With the stand-in pump: readings of 250, 60 and 50 mg/dL and a low reservoir, read by
 * the 15 s poll after pairing from the app's start, raise their alerts; Snooze 15 min from the
 * alarm's own action silences the next low.
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import pl.elbenex.mglycemia.core.domain.model.ConnectionState
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs
import stubs.pump.PumpAirAdvertiser
import stubs.pump.PumpAirGattServer
import stubs.pump.StandInPump

/**
 * The PumpAirGattServer and PumpAirAdvertiser shadows carry the app's Bluetooth advertising and
 * GATT traffic, so the controller pairs with StandInPump.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PumpAirGattServer::class, PumpAirAdvertiser::class])
class PumpAlarmsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val controller get() = (app as PumpApp).controller
    /**
     * Shadow notification manager; alerts are read back by their notification ids.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var dashboard: ActivityController<PumpDashboardActivity>? = null

    @After
    fun tearDown() {
        // Null-safe in case the test failed before the dashboard was built.
        dashboard?.pause()?.stop()?.destroy()
        // The link is dropped and StandInPump's shared state reset so the next test starts with no
        // pump, then posted work is drained.
        controller.disconnect()
        StandInPump.reset()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Idles the looper and sleeps 20 ms of real time between checks; the 20 s default is longer
     * than one 15 s poll, and a timeout fails with the controller log.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            Screen.idle()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; log:\n${controller.state.value.log}")
            Thread.sleep(20)
        }
    }

    /**
     * Every glucose alert uses one id, so each new alert replaces the last and null means none is
     * shown.
     */
    private fun alarm() = notifications.getNotification(AlertManager.ALERT_NOTIFICATION_ID)

    @Test
    fun pumpReadingsRaiseTheirAlarmsAndSnoozeSilencesTheNextLow() {
        StandInPump.reset()
        RiskNotice.accept(app)
        OnboardingPrefs.setDone(app)
        // commit() writes the update-check time synchronously before the dashboard reads it.
        app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", System.currentTimeMillis()).commit()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        // The 250 reading and 10 units in the reservoir are set before pairing, so the first poll
        // raises both the urgent-high and reservoir alerts.
        val pump = StandInPump().switchOn().apply {
            measure(250, 0.0)
            reservoirUnits = 10.0
        }
        dashboard = Robolectric.buildActivity(PumpDashboardActivity::class.java).setup()
        // Pairing is started on the controller directly, not through a screen.
        controller.startPairing()
        waitUntil("the link") { controller.state.value.connection == ConnectionState.CONNECTED }

        // Waits for both the reading and the notification, since the alert can be posted after the
        // state changes.
        waitUntil("the first poll") { controller.state.value.glucoseMgDl == 250 && alarm() != null }
        assertEquals(app.getString(R.string.alert_title_urgent_high), alarm().extras.getString("android.title"))
        assertEquals(AlertManager.HIGH_ALERT_CHANNEL_ID, alarm().channelId)
        // The reservoir alert has its own id, so it stays beside the glucose alert.
        waitUntil("the reservoir read") { notifications.getNotification(AlertManager.RESERVOIR_NOTIFICATION_ID) != null }
        val reservoir = notifications.getNotification(AlertManager.RESERVOIR_NOTIFICATION_ID)
        assertEquals(app.getString(R.string.alert_reservoir_title), reservoir.extras.getString("android.title"))

        // At 60 the same id now carries the low title on the low channel, replacing the urgent
        // high.
        pump.measure(60, 0.0)
        waitUntil("the next poll") { controller.state.value.glucoseMgDl == 60 }
        assertEquals(app.getString(R.string.alert_title_low), alarm().extras.getString("android.title"))
        assertEquals(AlertManager.LOW_ALERT_CHANNEL_ID, alarm().channelId)

        // The alarm's first action is "Snooze 15 min": it reaches AlertSnoozeReceiver.
        alarm().actions[0].actionIntent.send()
        Screen.idle()
        assertEquals(app.getString(R.string.alert_snoozed_toast, 15), ShadowToast.getTextOfLatestToast())
        // Snoozing also takes the current alarm away.
        assertNull(alarm())

        pump.measure(50, 0.0)
        // 50 is lower than the 60 that raised the low alert, yet no alarm comes while the
        // 15-minute snooze lasts.
        waitUntil("the poll after the snooze") { controller.state.value.glucoseMgDl == 50 }
        assertNull("no alarm while snoozed", alarm())
        // The snooze silences alerts only; the link stays connected.
        assertTrue(controller.state.value.log, controller.state.value.connection == ConnectionState.CONNECTED)
    }
}
