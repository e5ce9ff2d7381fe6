/*
 * The app's start as a new user meets it: risk notice, status service, first-run wizard, the five
 * tabs, Back, recreation and bedside mode. StartUi holds the user gestures the shared Screen helper
 * lacks (typing, switches, tabs, long press) and the launch and process-restart setup.
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import pl.elbenex.mglycemia.ui.components.AppTab
import pl.elbenex.mglycemia.ui.components.BedsideMode
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs

/**
 * Shared by SettingsTest and StartTest. It drives the unmerged Compose semantics tree of every
 * shown window and owns the launched activities until close.
 */
internal object StartUi {
    /**
     * Robolectric's application instance, cast to the app's own class. A different application
     * class fails the cast.
     */
    val app: PumpApp get() = RuntimeEnvironment.getApplication() as PumpApp

    /**
     * Formats a string resource with optional arguments, as Context.getString does.
     */
    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /**
     * Every controller launched by this object, so close can tear all of them down.
     */
    private val launched = mutableListOf<ActivityController<PumpDashboardActivity>>()

    /** Launches the dashboard as the launcher does, with the Bluetooth and notification grants. */
    fun launch(accepted: Boolean = true, onboarded: Boolean = true): ActivityController<PumpDashboardActivity> {
        // The grants are applied before launch, so startup finds the Bluetooth and notification
        // permissions already held.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
        )
        app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", System.currentTimeMillis()).commit()
        if (accepted) RiskNotice.accept(app)
        if (onboarded) OnboardingPrefs.setDone(app)
        // setup() carries the activity through create, start, resume and visible before returning.
        return Robolectric.buildActivity(PumpDashboardActivity::class.java).setup().also { launched += it }
    }

    /** Closes every launched activity, so no window stays behind for the next test. */
    fun close() {
        // Activities that are already destroyed, for example finished by a decline, are skipped.
        // The rest go through pause, stop and destroy in order.
        launched.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        launched.clear()
        // Runs work posted during destruction before the next test starts.
        Screen.idle()
    }

    /** A new process: a new controller over the same stored preferences, then PumpApp.onCreate. */
    fun restartProcess() {
        // Lets pending main-looper work of the old controller run before it is replaced.
        Screen.idle()
        // A property declared with by lazy is backed by a field named controller$delegate. It is
        // swapped for an already-initialised Lazy holding a fresh PumpController on the same
        // SharedPreferences.
        PumpApp::class.java.getDeclaredField("controller\$delegate").apply { isAccessible = true }
            .set(app, lazyOf(PumpController(app)))
        // Reset first, so any night mode seen afterwards must come from onCreate.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Calls onCreate again on the same Application object; only the controller is new.
        app.onCreate()
    }

    /**
     * Depth-first, parent before children, so the order matches Screen's traversal.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Searches windows bottom to top and returns the first match; throws NoSuchElementException
     * when no view of that type exists.
     */
    fun <T : View> view(type: Class<T>): T = Screen.roots().flatMap(::views).filterIsInstance(type).first()

    private fun tree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::tree)

    /**
     * Idles first so that the tree reflects the latest recomposition.
     */
    private fun nodes(): List<SemanticsNode> {
        Screen.idle()
        return Screen.roots().flatMap(::views).filterIsInstance<ViewRootForTest>()
            .flatMap { tree(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Reads only the Text property, not EditableText, so a field's typed content never matches a
     * label here.
     */
    private fun text(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }

    private fun act(n: SemanticsNode) {
        // Throws if the node has no OnClick action or the action is null.
        n.config[SemanticsActions.OnClick].action!!()
        Screen.idle()
    }

    /** Clicks the node showing exactly [label], or its clickable ancestor. */
    fun press(label: String) =
        act(generateSequence(nodes().first { text(it) == label }) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null })

    /** Types [value] into the text field labelled [label], as the keyboard would. */
    fun type(label: String, value: String) {
        // In the unmerged tree the label is a descendant of the field node, so the first SetText
        // node whose subtree shows that label is the field.
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null && tree(it).any { c -> text(c) == label } }
        // Sets the text through the semantics action, which reaches the field's value-change
        // handler without a keyboard.
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        Screen.idle()
    }

    /** Flips the first switch after the (last) text [label], as in a labelled switch row. */
    fun toggle(label: String) {
        val all = nodes()
        // indexOfLast picks the last node showing the label, and drop keeps that node and
        // everything after it. If the label is absent the index is -1 and drop throws
        // IllegalArgumentException.
        act(all.drop(all.indexOfLast { text(it) == label }).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null })
    }

    /** Taps the bottom-bar tab. */
    fun tab(tab: AppTab) = act(nodes().first { it.config.getOrNull(SemanticsProperties.Role) == Role.Tab && tree(it).any { c -> text(c) == str(tab.titleRes) } })

    /**
     * True if the labelled node or any ancestor up to the root carries Selected = true. Throws if
     * no node shows the label.
     */
    fun selected(label: String): Boolean = nodes().first { text(it) == label }.let { n ->
        generateSequence(n) { it.parent }.any { it.config.getOrNull(SemanticsProperties.Selected) == true }
    }

    /** Polls (idling the main looper) until [done] holds or [timeoutMs] of real time has passed. */
    fun waitFor(timeoutMs: Long = 3000, done: () -> Boolean): Boolean {
        // Measured in real wall time, so moving the shadow clock never shortens it. The default of
        // 3000 ms allows about 60 polls of 50 ms each.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(50); Screen.idle() }
        // Checks once more, so a condition that became true during the last poll still counts.
        return done()
    }

    /** Holds a finger on the node showing [label] until [done], then lifts it. */
    fun longPress(window: View, label: String, done: () -> Boolean) {
        // Bounds are in window coordinates, which matches dispatching the events to the window's
        // decor view.
        val c = nodes().first { text(it) == label }.boundsInWindow.center
        val t = SystemClock.uptimeMillis()
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0))
        // The finger stays down across the polls until done holds or the timeout passes.
        val pressed = waitFor(done = done)
        // The up event keeps the same down time t, so it ends the same gesture.
        window.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, c.x, c.y, 0))
        Screen.idle()
        // Asserted only after the lift, so the finger is released even when the press failed.
        assertTrue("long press on '$label'", pressed)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class StartTest {
    private val app get() = StartUi.app
    private fun str(id: Int, vararg args: Any) = StartUi.str(id, *args)
    /**
     * True only when some shown text equals the whole string, not when it merely contains it.
     */
    private fun shows(id: Int) = Screen.texts().contains(str(id))

    @After
    fun close() = StartUi.close()

    @Test
    fun riskNoticeAcceptStoresItAndStartsTheStatusServiceThenTheWizard() {
        // With neither the notice accepted nor onboarding done, the risk notice is the first thing
        // shown.
        StartUi.launch(accepted = false, onboarded = false)
        val texts = Screen.texts()
        listOf(R.string.safety_disclaimer_title, R.string.risk_body, R.string.auth_consent_link, R.string.risk_decline)
            .forEach { assertTrue(texts.contains(str(it))) }
        assertNull("no service before acceptance", shadowOf(app).nextStartedService)
        Screen.click(str(R.string.risk_accept))
        assertTrue(RiskNotice.isAccepted(app))
        // Accepting starts exactly the status service; its intent is reused below to start it for
        // real.
        val started = shadowOf(app).nextStartedService
        assertEquals(PumpForegroundService::class.java.name, started.component?.className)
        assertTrue(shows(R.string.wizard_pair_title))

        // The service's ongoing notification follows the controller's connection state.
        Robolectric.buildService(PumpForegroundService::class.java, started).create().startCommand(0, 1)
        // Advances the main looper clock by 300 ms so delayed posts run and the notification is
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val status = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        assertEquals("pump_status", status.channelId)
        assertEquals(
            str(R.string.notif_status_format, str(R.string.conn_disconnected)),
            status.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        )
    }

    @Test
    fun declineAfterAnOlderAcceptanceStopsTheServiceAndClosesTheApp() {
        // An older notice's acceptance still starts the service, but the new notice is shown.
        app.getSharedPreferences("risk_notice", 0).edit().putString("accepted_version", "2020-01-01").commit()
        // The stored acceptance is for an older version, so the notice is still shown while the
        // service starts at launch.
        val activity = StartUi.launch(accepted = false).get()
        assertEquals(PumpForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        Screen.click(str(R.string.risk_decline))
        assertTrue(activity.isFinishing)
        assertEquals(PumpForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Declining also removes the older acceptance.
        assertFalse(RiskNotice.hasAcceptedAnyVersion(app))
    }

    @Test
    fun wizardOnAPairedPumpRequestsPermissionsSavesLimitsAndFinishesOnThePumpTab() {
        // Pairing data is stored before restartProcess, so the new controller starts paired.
        PrefsCredentialStore(app).savePairing("00:11:22:33:44:55", "123456")
        StartUi.restartProcess()
        val activity = StartUi.launch(onboarded = false).get()
        assertTrue(shows(R.string.wizard_pair_paired))
        Screen.click(str(R.string.wizard_next))
        // Denying BLUETOOTH_SCAN leaves one grant missing, so the permission step has something to
        // request.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        Screen.click(str(R.string.wizard_perm_cta))
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.BLUETOOTH_SCAN))

        // A low limit above the high one is refused and nothing is saved; a valid one is saved.
        StartUi.type(str(R.string.thresholds_low), "190")
        Screen.click(str(R.string.wizard_alerts_cta))
        assertTrue(shows(R.string.wizard_alerts_invalid))
        assertEquals(70, app.controller.state.value.thresholds.low)
        StartUi.type(str(R.string.thresholds_low), "80")
        Screen.click(str(R.string.wizard_alerts_cta))
        // Only the low limit was typed, so the other three values are the ones the wizard already
        // held.
        assertEquals(Thresholds(80, 180, 55, 250), app.controller.state.value.thresholds)

        Screen.click(str(R.string.wizard_done_cta))
        assertTrue(OnboardingPrefs.isDone(app))
        assertFalse(shows(R.string.wizard_done_title))
        assertTrue(shows(R.string.pump_status_card_title))
        // The pump paired in the first step is not paired again.
        assertFalse(app.controller.state.value.log.contains(str(R.string.log_start_pairing, "")))
    }

    @Test
    fun skipThenEachTabShowsItsScreenBackReturnsHomeAndTabAndViewportSurviveRecreation() {
        val controller = StartUi.launch(onboarded = false)
        Screen.click(str(R.string.wizard_skip))
        assertTrue(OnboardingPrefs.isDone(app))
        assertFalse(shows(R.string.wizard_pair_title))
        // linkedMapOf keeps insertion order, so DASHBOARD is visited last.
        val marks = linkedMapOf(
            AppTab.ANALYTICS to R.string.agp_report_card_title,
            AppTab.HISTORY to R.string.filter_markers,
            AppTab.PUMP to R.string.pump_status_card_title,
            AppTab.SETTINGS to R.string.settings_units_title,
            AppTab.DASHBOARD to R.string.bedside_hint,
        )
        for ((tab, mark) in marks) {
            StartUi.tab(tab)
            val texts = Screen.texts()
            // Each tab must show its own mark and none of the other four.
            marks.forEach { (other, m) -> assertEquals("$tab shows ${str(m)}", other == tab, texts.contains(str(m))) }
        }
        StartUi.tab(AppTab.PUMP)
        // Back from a non-home tab returns to the dashboard rather than closing the activity.
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(shows(R.string.bedside_hint))

        // The tab and the zoomed chart come back after recreation (rotation).
        StartUi.tab(AppTab.ANALYTICS)
        StartUi.press(str(R.string.chart_window_3h))
        StartUi.press("+")
        // The viewport is compared by equals later, so zoom and window must both survive.
        val zoomed = StartUi.view(GlucoseChartView::class.java).viewport()
        assertTrue(zoomed.zoom > 1f)
        controller.recreate()
        // The result is ignored; it only waits for the restored chart, and the next lines assert.
        StartUi.waitFor { StartUi.view(GlucoseChartView::class.java).viewport() == zoomed }
        assertTrue(shows(R.string.agp_report_card_title))
        assertEquals(zoomed, StartUi.view(GlucoseChartView::class.java).viewport())
        assertEquals(zoomed.windowMillis, app.controller.state.value.windowMillis)
    }

    @Test
    fun heroLongPressOpensBedsideModeWhichClosesOnTapAndAfterThirtySeconds() {
        val window = StartUi.launch().get().window
        val exit = str(R.string.bedside_tap_exit)
        val open = { Screen.texts().contains(exit) }
        StartUi.longPress(window.decorView, str(R.string.bedside_hint), open)
        // Bedside mode holds the screen on while open.
        assertTrue(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        Screen.click(exit)
        assertFalse(open())
        assertEquals(0, window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        StartUi.longPress(window.decorView, str(R.string.bedside_hint), open)
        // The countdown runs on elapsedRealtime: still open a second before 30 s, closed at 30 s.
        ShadowSystemClock.advanceBy(Duration.ofMillis(BedsideMode.AUTO_OFF_MS - 1000))
        // The condition never holds, so this spends 1200 ms of real time idling the looper. Posted
        // work runs without moving the shadow clock further.
        StartUi.waitFor(1200) { false }
        assertTrue(open())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000))
        assertTrue(StartUi.waitFor { !open() })
    }
}
