/*
 * The virtual pump from the Settings switch to the store, the dashboard, the chart (window
 * chips, pan, zoom, older/newer data, live edge, fullscreen), annotations, the History and the
 * Analytics tabs; and the rules they rest on (curve smoothing, window statistics).
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import pl.elbenex.mglycemia.core.domain.analytics.ClinicalStatsCalculator
import pl.elbenex.mglycemia.core.domain.model.ConnectionState
import pl.elbenex.mglycemia.core.domain.model.HistoryLogRecord
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VirtualPumpDataTest {

    /**
     * The cast gives access to the controller PumpApp holds.
     */
    private val app = RuntimeEnvironment.getApplication() as PumpApp
    /**
     * Getters, so every read sees the controller's latest state.
     */
    private val controller get() = app.controller
    private val state get() = controller.state.value
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L
    /** What a test starts (screens, virtual pumps), ended after it even when it fails. */
    private val stops = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        // Reversed, so what started last ends first.
        stops.reversed().forEach { it() }
        // Lets work posted by the cleanups finish before the next test.
        Screen.idle()
    }

    @Before
    fun pastNoticeAndWizard() {
        RiskNotice.accept(app)
        OnboardingPrefs.setDone(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A check just now keeps the automatic update check from running at start.
        app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", System.currentTimeMillis()).apply()
    }

    @Test
    fun virtualPumpSwitchFeedsDashboardAndStoreSurvivesRestartAndStopsWhenOff() {
        val activity = launch()
        // Registered before any wait, so the pump is switched off even if the test fails.
        stops += { controller.setVirtualPump(false) }
        Screen.click("Settings")
        toggle(app.getString(R.string.settings_virtual_pump))
        // Start of the switch, used for the tick timing and the store's day below.
        val on = System.currentTimeMillis()
        waitFor { state.glucoseMgDl != null && state.glucoseHistory.isNotEmpty() }
        // The first reading arrived within 15 seconds of the switch.
        assertTrue("a reading within a tick", System.currentTimeMillis() - on < 15_000)
        val s = state
        assertEquals(ConnectionState.CONNECTED, s.connection)
        // The virtual pump also makes bolus events with ids starting with virtual-bolus.
        assertTrue(s.insulinEvents.any { it.id.startsWith("virtual-bolus") })
        Screen.click("Home")
        val texts = Screen.texts()
        // The trend label is the string resource named trend_ plus the lowercase enum name.
        val trend = app.getString(app.resources.getIdentifier("trend_" + s.trend!!.name.lowercase(), "string", app.packageName))
        listOf(app.getString(R.string.virtual_pump_banner), "${s.glucoseMgDl}", trend, "Connected", "Auto basal")
            .forEach { assertTrue("$it in $texts", it in texts) }
        // Some insulin amount ending in U is shown other than the -- U placeholder.
        assertTrue(texts.toString(), texts.any { it.endsWith(" U") && it != "-- U" })
        // The store holds the day before the switch.
        val store = ReadingStore(app)
        // A query from 25 hours before the switch to one minute after it.
        val day = store.queryReadings(on - 25 * hour, on + 60_000)
        // The oldest stored reading is within two minutes after 24 hours before the switch, so a
        // full day was filled in.
        assertTrue("${day.first().tsMs}", day.first().tsMs <= on - 24 * hour + 120_000)
        Screen.click("Pump")
        // The Pump tab shows the demo count label and the state's count.
        assertTrue(Screen.texts().containsAll(listOf(app.getString(R.string.pump_readings_count_demo), "${state.readingsCount}")))

        // After a restart the switch is still on and only the missing minutes are filled in.
        val count = store.countReadings()
        activity.destroy()
        Screen.idle()
        // A new controller over the same preferences and store, as after a restart; it turns the
        // pump back on by itself.
        val restarted = PumpController(app).also { c -> stops += { c.setVirtualPump(false) } }
        waitFor { restarted.state.value.virtualPump && restarted.state.value.glucoseMgDl != null }
        assertEquals(ConnectionState.CONNECTED, restarted.state.value.connection)
        // At most two readings were added, so only the missing minutes were filled, not a new day.
        assertTrue("${store.countReadings()} vs $count", store.countReadings() - count <= 2)
        // Stops the second controller before the screen is relaunched.
        restarted.setVirtualPump(false)

        // Off from Settings: the state goes back to the pump link and no reading follows.
        launch()
        Screen.click("Settings")
        toggle(app.getString(R.string.settings_virtual_pump))
        waitFor { !state.virtualPump }
        assertEquals(ConnectionState.DISCONNECTED, state.connection)
        val lastAt = state.glucoseAt
        // The session start stored when the pump was switched on.
        val start = app.getSharedPreferences("ui_settings", 0).getLong("virtual_session_start", 0L)
        // The next whole minute after now counted from the session start, e.g. start 0 and now
        // 150,000 give (2 + 1) × 60,000 = 180,000.
        val nextMinute = start + ((System.currentTimeMillis() - start) / 60_000 + 1) * 60_000
        // 16 seconds past that minute a ticking pump would have added a reading; the wait allows
        // up to 120 seconds.
        waitFor(120_000) { System.currentTimeMillis() > nextMinute + 16_000 }
        // No reading came after the switch went off.
        assertEquals(lastAt, state.glucoseAt)
        assertFalse(app.getString(R.string.virtual_pump_banner) in Screen.texts())
    }

    @Test
    fun windowChipsChangeSpanAndStatisticsAndAnalyticsComputesFromReadings() {
        startVirtualPump()
        // Each chip is clicked in turn and its statistics noted as one row.
        val seen = listOf("3 h" to 3 * hour, "24 h" to 24 * hour, "6 h" to 6 * hour).map { (chip, window) ->
            clickExact(chip)
            val now = System.currentTimeMillis()
            // The count may differ by one from the store, since a reading can arrive between the
            // query and the state.
            waitFor { Math.abs(state.readingsInWindow!! - ReadingStore(app).queryReadings(now - window, now).size) <= 1 }
            // The chart's window follows the chip.
            assertEquals(window, chart().viewport().windowMillis)
            assertTrue(Screen.texts().contains(app.getString(R.string.agp_readings_count, state.readingsInWindow)))
            listOf(state.readingsInWindow, state.tirPercent, state.avgGlucoseMgDl, state.gmiPercent, state.minGlucoseMgDl, state.maxGlucoseMgDl)
        }
        // Counts rise with the window: 3 h, then 6 h, then 24 h.
        assertTrue(seen.toString(), seen.map { it[0] as Int }.let { it[0] < it[2] && it[2] < it[1] })
        assertTrue(seen.none { row -> row.any { it == null } })
        // The 24 h window has a min no higher and a max no lower than the 3 h one inside it.
        assertTrue(seen.toString(), (seen[1][4] as Int) <= seen[0][4] as Int && (seen[1][5] as Int) >= seen[0][5] as Int)

        // Prediction from the Settings switch: the statistics card shows the 30-minute value.
        Screen.click("Settings")
        // Turning prediction on fills predicted30, which the Home card then shows in mg/dL.
        toggle(app.getString(R.string.prediction_toggle))
        waitFor { state.predicted30 != null }
        Screen.click("Home")
        assertTrue(Screen.texts().contains("${state.predicted30} mg/dL"))

        // Analytics: time in range of the window and the hourly profile from the stored readings.
        Screen.click("Analytics")
        val now = System.currentTimeMillis()
        // The same six hours of stored readings the Analytics tab works from.
        val values = ReadingStore(app).queryReadings(now - 6 * hour, now).mapNotNull { it.glucoseMgDl }
        val tir = ClinicalStatsCalculator.calculateRanges(values).getValue("tir")
        val texts = Screen.texts()
        // Time in range with one decimal and a percent sign.
        assertTrue("$tir in $texts", texts.contains("%.1f%%".format(tir)))
        // The hourly profile shows its title and the labels 00 and 18, not its empty message.
        assertTrue(texts.containsAll(listOf(app.getString(R.string.agp_profile_title), "00", "18")))
        assertFalse(app.getString(R.string.agp_profile_empty) in texts)
    }

    @Test
    fun chartPansZoomsLoadsOlderAndNewerReturnsToLiveAndFullscreenKeepsViewport() {
        val activity = startVirtualPump()
        val view = chart()
        // + sets zoom to 1.5 and − returns it to 1.
        clickExact("+")
        assertEquals(1.5f, view.viewport().zoom)
        clickExact("−")
        assertEquals(1f, view.viewport().zoom)
        // A drag to the right shows earlier times.
        drag(view, 300f)
        assertTrue(view.viewport().panOffsetMs > 0)
        // Panning back past the loaded edge pins the chart to older data, forward loads newer data,
        // and back to live releases the pin.
        repeat(7) { clickExact("◀") }
        // Each ◀ may pin a window further back; ▶ follows once the last one is shown.
        val pinned = PumpController::class.java.getDeclaredField("chartPinnedEndMs").apply { isAccessible = true }
        // Waits until state reports the pinned end, since each ◀ may pin again.
        waitFor { state.chartToMs == pinned.get(controller) }
        val pinnedEnd = state.chartToMs
        assertTrue(pinnedEnd < System.currentTimeMillis() - hour)
        // The loaded history ends at or before the pin.
        assertTrue(state.glucoseHistory.last().first <= pinnedEnd)
        // ▶ loads newer data, moving the end later.
        clickExact("▶")
        waitFor { state.chartToMs > pinnedEnd }
        repeat(2) { clickExact("◀") }
        waitFor { state.chartToMs < System.currentTimeMillis() - hour }
        // × returns to live: a 6 h window, zoom 1 and no pan.
        Screen.click("×")
        assertEquals(ChartViewport(6 * hour, 1f, 0L), view.viewport())
        // The data's end is back within two minutes of now.
        waitFor { state.chartToMs > System.currentTimeMillis() - 120_000 }

        // Fullscreen opens on the dashboard's viewport and hands back the one it ends on.
        clickExact("+")
        clickExact("⤢")
        // The dashboard starts fullscreen for a result; that intent opens the fullscreen activity.
        val intent = shadowOf(activity.get()).nextStartedActivityForResult.intent
        val full = ended(Robolectric.buildActivity(FullscreenChartActivity::class.java, intent).setup())
        val big = full.get().findViewById<GlucoseChartView>(R.id.chart)
        assertEquals(view.viewport(), big.viewport())
        // The fullscreen view is changed to 24 h, zoomed in and moved earlier.
        full.get().findViewById<View>(R.id.btn24h).performClick()
        full.get().findViewById<View>(R.id.btnZoomIn).performClick()
        full.get().findViewById<View>(R.id.btnChartEarlier).performClick()
        val ended = big.viewport()
        full.get().findViewById<View>(R.id.btnCloseChart).performClick()
        val result = shadowOf(full.get())
        full.destroy()
        // The result is handed back by hand, as the system would.
        shadowOf(activity.get()).receiveResult(intent, result.resultCode, result.resultIntent)
        Screen.idle()
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(24 * hour, state.windowMillis)
        // The dashboard takes the window and the viewport the fullscreen view ended on.
        assertEquals(ended, view.viewport())
    }

    @Test
    fun annotationFromChartShowsOnChartAndInHistoryWithFiltersAndDeletes() {
        // Pump history as the history sync describes and stores it, brought in by a backup import.
        val presenter = HistoryPresenter()
        val now = System.currentTimeMillis()
        // Three events with ids 1 to 3, ten minutes ago plus i ms, described the way the history
        // sync does it.
        ReadingStore(app).insertEvents(listOf(105, 61450, 61447).mapIndexed { i, type ->
            EventRow(i + 1, now - 600_000 + i, type, presenter.describe(HistoryLogRecord(i + 1, "", type, 0), now - 600_000 + i))
        })
        // An export then import round trip brings the inserted events into the controller's state.
        controller.importBackupCsv(controller.exportBackupCsv().inputStream())
        launch()
        // The fullwidth plus opens the annotation editor.
        Screen.click("＋")
        Screen.click(app.getString(R.string.annotation_kind_exercise))
        setText("Run 5 km")
        Screen.click(app.getString(R.string.save))
        waitFor { state.annotations.size == 1 }
        val annotation = state.annotations.single()
        assertEquals("exercise" to "Run 5 km", annotation.kind to annotation.note)
        // The chart's private annotation list is read to see it received the note.
        val onChart = GlucoseChartView::class.java.getDeclaredField("annotations").apply { isAccessible = true }
        waitFor { (onChart.get(chart()) as List<*>).isNotEmpty() }

        Screen.click("History")
        // The History tab counts shown of total events.
        assertTrue(Screen.texts().contains("3 of 3"))
        clickExact("Bolus")
        assertTrue(Screen.texts().let { it.contains("1 of 3") && it.contains("Bolus dostarczony (kwoty)") })
        clickExact("Pump events")
        assertTrue(Screen.texts().let { it.contains("1 of 3") && it.contains("Wstrzymanie podawania insuliny") })
        clickExact("CGM")
        assertTrue(Screen.texts().contains("Pomiar glukozy z krwi"))
        clickExact("Notes")
        assertTrue(Screen.texts().containsAll(listOf("Exercise", "Run 5 km")))
        // The delete control is found by its content description.
        clickNode { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(app.getString(R.string.annotation_delete)) == true }
        waitFor { state.annotations.isEmpty() }
        assertTrue(Screen.texts().contains(app.getString(R.string.no_events)))
    }

    @Test
    fun smoothedCurveStaysWithinItsReadings() {
        // 100, 140, 138 five minutes apart: the peak at 140 has a zero tangent, nothing above it.
        val c = GlucoseCurveSmoother.monotoneControls(doubleArrayOf(0.0, 5.0, 10.0), doubleArrayOf(100.0, 140.0, 138.0))
        // The values at indices 1, 3, 5 and 7 all stay within 100..140, and those at 5 and 7
        // within the last segment's 138..140.
        val ys = listOf(c[1], c[3], c[5], c[7])
        assertTrue(ys.toString(), ys.all { it in 100.0..140.0 })
        assertTrue(ys.toString(), c[5] in 138.0..140.0 && c[7] in 138.0..140.0)
        // A flat run stays flat.
        val flat = GlucoseCurveSmoother.monotoneControls(doubleArrayOf(0.0, 5.0, 10.0), doubleArrayOf(120.0, 120.0, 150.0))
        // Between two equal readings the values at 1 and 3 stay at 120.
        assertEquals(listOf(120.0, 120.0), listOf(flat[1], flat[3]))
    }

    @Test
    fun windowStatisticsCountBandsAtTheirLimits() {
        // Values on each side of the 54, 70, 180 and 250 limits.
        val values = listOf(50, 54, 69, 70, 180, 181, 250, 251)
        val now = System.currentTimeMillis()
        val store = ReadingStore(app)
        // One reading a minute, from 40 to 33 minutes ago, all inside the 6 h window.
        values.forEachIndexed { i, v ->
            store.insertReading(ReadingRow(now - (40 - i) * 60_000L, v, "FLAT", null, null, null, null, null, null, null))
        }
        controller.setWindow(6 * hour)
        waitFor { state.readingsInWindow == 8 }
        val s = state
        // 70 and 180 are in range, 2 of 8 = 25; 50, 54 and 69 below, 3 of 8 = 37.5 shown as 38;
        // 181, 250 and 251 above, shown as 37.
        assertEquals(listOf(25, 38, 37), listOf(s.tirPercent, s.belowPercent, s.abovePercent))
        // 50 very low, 54 and 69 low, 70 and 180 in range, 181 and 250 high, 251 very high: 1, 2,
        // 2, 2 and 1 of 8.
        assertEquals(listOf(12.5, 25.0, 25.0, 25.0, 12.5),
            listOf(s.agpVeryLowPercent, s.agpLowPercent, s.agpInRangePercent, s.agpHighPercent, s.agpVeryHighPercent))
        // The sum 1,105 over 8 is 138.125, shown as 138.
        assertEquals(listOf(138, 50, 251), listOf(s.avgGlucoseMgDl, s.minGlucoseMgDl, s.maxGlucoseMgDl))
        assertEquals(ClinicalStatsCalculator.calculateCV(values), s.glucoseCvPercent!!, 1e-9)
        assertEquals(ClinicalStatsCalculator.calculateGMI(values.average()), s.gmiPercent!!, 1e-9)
        // The 1 h window with no reading in it has no statistics.
        ReadingStore(app).writableDatabase.execSQL("UPDATE readings SET ts_ms = ts_ms - 7200000")
        controller.setWindow(hour)
        waitFor { state.readingsInWindow == 0 }
        assertEquals(listOf(null, null, null), listOf(state.tirPercent, state.avgGlucoseMgDl, state.glucoseSdMgDl))
    }

    // --- helpers ---

    /** Ends [activity] after the test, unless the test ended it. */
    private fun <T : Activity> ended(activity: ActivityController<T>) =
        activity.also { stops += { if (!it.get().isDestroyed) it.destroy() } }

    /**
     * Opens the dashboard and registers it to be ended after the test.
     */
    private fun launch() = ended(Robolectric.buildActivity(PumpDashboardActivity::class.java).setup())

    /**
     * Waits for more than 100 history points and a time in range, so the chart and statistics have
     * data.
     */
    private fun startVirtualPump(): ActivityController<PumpDashboardActivity> {
        val activity = launch()
        controller.setVirtualPump(true)
        stops += { controller.setVirtualPump(false) }
        waitFor { state.glucoseHistory.size > 100 && state.tirPercent != null }
        return activity
    }

    /**
     * Checks first, so a condition already met returns without sleeping; on timeout the message
     * lists the screen's texts.
     */
    private fun waitFor(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; texts: ${Screen.texts()}" }
            Screen.idle()
            Thread.sleep(50)
        }
        Screen.idle()
    }

    /**
     * Lazy depth-first, each view before its children.
     */
    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    /**
     * The first chart view in any window; throws if none is shown.
     */
    private fun chart(): GlucoseChartView = Screen.roots().flatMap { views(it).toList() }.filterIsInstance<GlucoseChartView>().first()

    private fun nodes(node: SemanticsNode): Sequence<SemanticsNode> = sequence {
        yield(node)
        node.children.forEach { yieldAll(nodes(it)) }
    }

    /**
     * Semantics trees from every Compose root in every window, unmerged, so each text has its own
     * node.
     */
    private fun allNodes(): List<SemanticsNode> = Screen.roots().flatMap { root ->
        views(root).filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }.toList()
    }

    /**
     * The node's texts joined with spaces, or null when it has none.
     */
    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }

    /** Clicks the node [match] picks, or its nearest clickable ancestor; none when it is disabled. */
    private fun clickNode(match: (SemanticsNode) -> Boolean) {
        // Idles first so the tree matches the current screen; first throws when nothing matches.
        Screen.idle()
        var node: SemanticsNode? = allNodes().first(match)
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node?.config?.get(SemanticsActions.OnClick)?.action?.invoke()
        Screen.idle()
    }

    /**
     * The label must equal the node's whole text.
     */
    private fun clickExact(label: String) = clickNode { text(it) == label }

    /** Clicks the switch in the row whose label contains [label]. */
    private fun toggle(label: String) {
        Screen.idle()
        // Climbs from the label until a row holds a clickable node, then clicks the first
        // clickable one in it.
        var row = allNodes().first { text(it)?.contains(label) == true }.parent
        while (row != null && nodes(row).none { it.config.getOrNull(SemanticsActions.OnClick) != null }) row = row.parent
        nodes(row!!).first { it.config.getOrNull(SemanticsActions.OnClick) != null }.config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle()
    }

    /**
     * Sets the value on the first editable node found.
     */
    private fun setText(value: String) {
        Screen.idle()
        allNodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        Screen.idle()
    }

    /**
     * Down at x 100, a move halfway, a move to the end and up, 20 ms apart, a third of the way
     * down the view.
     */
    private fun drag(view: View, dx: Float) {
        val t = SystemClock.uptimeMillis()
        val y = view.height / 3f
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 100f + dx / 2, MotionEvent.ACTION_MOVE to 100f + dx,
            MotionEvent.ACTION_UP to 100f + dx).forEachIndexed { i, (action, x) ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, x, y, 0))
        }
        Screen.idle()
    }
}
