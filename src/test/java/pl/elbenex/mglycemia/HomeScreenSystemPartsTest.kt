/*
 * The home-screen widgets, the readings provider, the glucose tile, the reading
 * broadcasts, the status-bar icon and the system shortcuts, run from the app's start with readings
 * that arrive as the app gets them (the companion receiver, the virtual pump).
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.StatusBarManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.service.quicksettings.TileService
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.lang.reflect.Proxy
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import pl.elbenex.mglycemia.core.domain.model.CgmTrend
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs

/**
 * Native graphics mode draws real bitmaps, so the notification icons can be compared with the
 * factory's output pixel by pixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp") // wide enough for the tab labels
class HomeScreenSystemPartsTest {

    /**
     * These are getters, so each test reads the application and shadow that Robolectric builds for
     * that test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as PumpApp
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Every query() in this class reads the app's readings provider at this URI.
     */
    private val readings = Uri.parse("content://pl.elbenex.mglycemia.core.readings/readings")

    /** Widget kind → (layout, glucose view). */
    private val kinds = mapOf(
        GlympWidgetProvider::class.java to (R.layout.widget_glymp to R.id.widgetGlucose),
        ClockGlucoseWidgetProvider::class.java to (R.layout.widget_clock to R.id.widgetClockGlucose),
        CompactGlucoseWidgetProvider::class.java to (R.layout.widget_compact to R.id.widgetCompactGlucose),
    )

    /** What a test starts (screens, the virtual pump, the companion poll), ended after it even when it fails. */
    private val stops = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        // Stops run in reverse start order, so whatever started last ends first. The idle
        // afterwards lets work posted by the stops finish before the next test.
        stops.reversed().forEach { it() }
        Screen.idle()
    }

    @Before
    fun freshInstall() {
        // A new process: the provider's store is unset (the test sandbox keeps statics between tests).
        GlympDataProvider::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        // Both first-run steps are marked done, so launch() opens straight onto the dashboard tabs
        // that the tests click.
        RiskNotice.accept(app)
        OnboardingPrefs.setDone(app)
        // commit() writes synchronously, so the stored time is in place before any activity
        // starts.
        app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", System.currentTimeMillis()).commit()
        // The permissions are granted up front, so no permission request stands between launch and
        // the flows below.
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    @Test
    fun companionReadingsShowOnWidgetsProviderTileAndStatusIcon() {
        // The very first provider call of the process answers, with the caller's columns.
        query().use { assertEquals(listOf("delta", "glucose", "trend"), it.columnNames.toList()); assertEquals(0, it.count) }
        // createWidget inflates the given layout and returns the new widget id. Each pair keeps
        // its provider class, so assertWidgets can look up the right glucose view in kinds.
        val placed = kinds.map { (kind, ids) -> kind to widgets.createWidget(kind, ids.first) }
        launch()
        // The proxy is installed after launch(), and every later tile-listening request from the
        // status-bar path lands in this list.
        val tileAsked = recordTileRequests()
        val now = System.currentTimeMillis()

        // In the pump role the app's own shared reading is not stored a second time.
        ReadingBroadcast.send(app, 145, CgmTrend.FLAT, Instant.ofEpochMilli(now - 300_000))
        Screen.idle()
        // No row is stored in the pump role, so the count is still 0.
        query().use { assertEquals(0, it.count) }

        // From here the app acts as a family companion, so the same broadcast is now stored and
        // painted.
        companion()
        ReadingBroadcast.send(app, 145, CgmTrend.FLAT, Instant.ofEpochMilli(now - 300_000))
        Screen.idle()
        // 145 lies inside the default limits, so all three widgets use the in-range colour.
        assertWidgets(placed, "145", R.color.glucose_in_range)
        // This reading is stamped with the current time, which is why the tile later shows its age
        // as now.
        ReadingBroadcast.send(app, 62, CgmTrend.SINGLE_DOWN, Instant.ofEpochMilli(now))
        Screen.idle()
        // 62 is below the default low limit, hence the low colour.
        assertWidgets(placed, "62", R.color.glucose_low)
        assertSharedAsThreeBroadcasts(62)

        query().use {
            // The newest row comes first. Its delta of -83 is 62 minus the earlier 145.
            assertTrue(it.moveToFirst())
            assertEquals(-83, it.getInt(0))
            assertEquals(62, it.getInt(1))
            assertEquals("SINGLE_DOWN", it.getString(2))
        }

        // Each stored reading asks the tile to listen again; listening shows 62 and its age.
        assertEquals(List(2) { ComponentName(app, GlucoseTileService::class.java) }, tileAsked.toList())
        // The tile is created and made to listen by hand, as a host would after the requests
        // above.
        val tile = Robolectric.buildService(GlucoseTileService::class.java).create().get()
        tile.onStartListening()
        // The label joins the value with the arrow for SINGLE_DOWN.
        assertEquals("62 \u2193", tile.qsTile.label)
        assertEquals("mg/dL · " + app.getString(R.string.widget_time_now), tile.qsTile.subtitle)
        // tapTile returns the PendingIntent that the tile gave its host. The saved intent must
        // target the dashboard.
        assertEquals(PumpDashboardActivity::class.java.name, shadowOf(tapTile(tile)).savedIntent.component?.className)

        // A tap on any widget opens the dashboard.
        placed.forEach { (_, id) ->
            widgets.getViewFor(id).performClick()
            // nextStartedActivity removes the intent it returns, so each widget's click is checked
            // on its own.
            assertEquals(PumpDashboardActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }

        // The foreground notification's icons are the value drawn by GlucoseIconFactory.
        val service = Robolectric.buildService(PumpForegroundService::class.java).create()
        // 300 ms of looper time lets the service post its notification, which is then read back by
        // id 1001.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
        val small = (shown.smallIcon.loadDrawable(app) as BitmapDrawable).bitmap
        val large = (shown.getLargeIcon().loadDrawable(app) as BitmapDrawable).bitmap
        // The notification keeps its icons at its own size, so the factory bitmap is scaled to
        // each one before sameAs compares pixels.
        assertTrue(small.sameAs(scaled(GlucoseIconFactory.get(62, CgmTrend.SINGLE_DOWN), small)))
        assertTrue(large.sameAs(scaled(GlucoseIconFactory.large(62, CgmTrend.SINGLE_DOWN), large)))
        // Without this check, the two comparisons above would also pass if every value drew the
        // same bitmap.
        assertFalse(GlucoseIconFactory.get(62, null).sameAs(GlucoseIconFactory.get(145, null)))
        service.destroy()

        // Settings: the low limit goes to 60; the next APPWIDGET_UPDATE paints 62 in range.
        Screen.click(app.getString(R.string.nav_settings))
        // setField types into the Compose field labelled with the low-zone text, then idles.
        setField(app.getString(R.string.zone_low), "60")
        Screen.click(app.getString(R.string.btn_save_thresholds))
        // Saving does not repaint the widgets by itself, so 62 keeps the low colour until an
        // update broadcast.
        assertWidgets(placed, "62", R.color.glucose_low)
        // The update names every placed id, so each provider repaints with the new limit. Since 62
        // ≥ 60, the value is now in range.
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, placed.map { it.second }.toIntArray()),
        )
        Screen.idle()
        assertWidgets(placed, "62", R.color.glucose_in_range)
    }

    @Test
    fun pumpReadingsAreBroadcastOnlyWithShareReadingsOn() {
        // The controller belongs to the whole process, so the virtual pump is turned off both by a
        // stop and at the end of the test.
        val controller = app.controller
        val compact = widgets.createWidget(CompactGlucoseWidgetProvider::class.java, R.layout.widget_compact)
        val tileAsked = recordTileRequests()
        // Sharing is off before the pump starts, so its first reading is shown but not broadcast.
        controller.setShareReadings(false)
        controller.setVirtualPump(true)
        stops += { controller.setVirtualPump(false) }
        // A tile request means a reading was stored. waitFor keeps the main looper running until
        // one arrives.
        waitFor { tileAsked.isNotEmpty() }
        val first = controller.state.value.glucoseMgDl!!
        assertEquals("$first", glucoseText(compact, R.id.widgetCompactGlucose).text)
        // While sharing is off, no outgoing broadcast may carry the DEXDRIP action.
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == ReadingBroadcast.ACTION_DEXDRIP_BG_ESTIMATE })

        controller.setVirtualPump(false)
        controller.setShareReadings(true)
        // Clearing the list makes the next wait stop at a reading made with sharing on, not at the
        // earlier one.
        tileAsked.clear()
        controller.setVirtualPump(true)
        waitFor { tileAsked.isNotEmpty() }
        val s = controller.state.value
        // Only the last intent of each action is compared with the state, so earlier readings in
        // the list don't matter.
        val sent = shadowOf(app).broadcastIntents
        val own = sent.last { it.action == ReadingBroadcast.ACTION_READING_SHARED }
        assertEquals(s.glucoseMgDl, own.getIntExtra(ReadingBroadcast.EXTRA_GLYCEMIA_MGDL, -1))
        assertEquals(s.trend?.name, own.getStringExtra(ReadingBroadcast.EXTRA_TREND))
        assertEquals(s.glucoseMgDl!!.toDouble(), sent.last { it.action == ReadingBroadcast.ACTION_DEXDRIP_BG_ESTIMATE }.getDoubleExtra("bgEstimate", 0.0), 0.0)
        assertEquals(s.glucoseMgDl, sent.last { it.action == ReadingBroadcast.ACTION_GWATCH_BG_DATA }.getIntExtra("glucose", -1))
        controller.setVirtualPump(false)
    }

    @Test
    fun companionReadingFromAnotherSenderFollowsTheAppsLimitsAndTrendFallback() {
        val glymp = widgets.createWidget(GlympWidgetProvider::class.java, R.layout.widget_glymp)
        companion()
        // The intent goes straight to the app's package with only a value and a trend, as another
        // sender of the shared action would send it.
        app.sendBroadcast(
            Intent(ReadingBroadcast.ACTION_READING_SHARED).setPackage(app.packageName)
                .putExtra(ReadingBroadcast.EXTRA_GLYCEMIA_MGDL, 200).putExtra(ReadingBroadcast.EXTRA_TREND, "SIDEWAYS"),
        )
        Screen.idle()
        // 200 is above the app's default high limit (180), so the widget paints it high like the dashboard.
        assertEquals(180, app.controller.state.value.thresholds.high)
        assertEquals(app.getColor(R.color.glucose_high), glucoseText(glymp, R.id.widgetGlucose).currentTextColor)
        // An unknown trend is stored as FLAT; a first reading has no delta.
        query().use {
            assertTrue(it.moveToFirst())
            assertTrue(it.isNull(0))
            assertEquals(200, it.getInt(1))
            assertEquals("FLAT", it.getString(2))
        }
    }

    @Test
    fun foregroundNotificationAgesTheLastReadingWhileNoNewStateArrives() {
        companion()
        // Five seconds short of the 15 minutes after which the notification calls the data stale.
        val staleAt = System.currentTimeMillis() + 5_000
        // The reading is 15 minutes older than staleAt, so right now it is 14 min 55 s old and
        // shown as 14 min.
        ReadingBroadcast.send(app, 120, CgmTrend.FLAT, Instant.ofEpochMilli(staleAt - 15 * 60_000))
        Screen.idle()
        val service = Robolectric.buildService(PumpForegroundService::class.java).create()
        // The service is destroyed in tearDown even if an assertion below fails.
        stops += { service.destroy() }
        fun text() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
            .extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(text(), text().contains("14 min temu") && !text().contains("nieświeże"))
        // staleAt is wall-clock time, so the test really sleeps until then. Idling a minute of
        // looper time then lets the notification refresh once the reading is at least 15 minutes
        // old.
        Thread.sleep(maxOf(0L, staleAt - System.currentTimeMillis()))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertTrue(text(), text().contains("15 min temu — dane nieświeże"))
    }

    @Test
    fun systemShortcutsAndBatteryButtonOpenTheirScreens() {
        val activity = launch().get()
        Screen.click(app.getString(R.string.nav_pump))
        // The expected rows and intents come from SystemShortcuts.all for the launched activity.
        val shortcuts = SystemShortcuts.all(activity)
        shortcuts.indices.forEach { i ->
            val list = openShortcuts()
            // Each row reads as the label, a line break, then the detail.
            assertEquals(shortcuts.map { "${it.label}\n${it.detail}" }, (0 until list.count).map { list.adapter.getItem(it).toString() })
            list.performItemClick(list, i, i.toLong())
            val started = shadowOf(app).nextStartedActivity
            // filterEquals ignores extras, so the extras are compared separately through their
            // string forms.
            assertTrue(started.filterEquals(shortcuts[i].intent))
            assertEquals(shortcuts[i].intent.extras?.toString(), started.extras?.toString())
        }
        // Until checkActivities is turned on, Robolectric records a start even when nothing
        // resolves, so the direct screen opens here.
        Screen.click(app.getString(R.string.doze_disable_button))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Where a screen does not exist, the main settings (or the app details) open instead.
        shadowOf(app).checkActivities(true)
        val fallbackScreens = listOf(Intent(Settings.ACTION_SETTINGS), Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}")))
        // With checkActivities(true), unresolved intents throw. Only these two intents are
        // registered, so every other screen takes the app's fallback path.
        fallbackScreens.forEach { shadowOf(app.packageManager).addResolveInfoForIntent(it, android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "android"; name = "Settings" } }) }
        openShortcuts().performItemClick(null, 1, 1L)
        // After tapping item 1, the main settings screen must be what starts.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        Screen.click(app.getString(R.string.doze_disable_button))
        // The battery button falls back to the details page of this package.
        assertEquals(fallbackScreens[1].data, shadowOf(app).nextStartedActivity.data)
    }

    /**
     * The projection order fixes the column indexes the tests read: 0 is delta, 1 is glucose, 2 is
     * trend. The assertion fails if the provider returns no cursor.
     */
    private fun query() = app.contentResolver.query(readings, arrayOf("delta", "glucose", "trend"), null, null, null)!!

    private fun openShortcuts(): ListView {
        Screen.click(app.getString(R.string.settings_system_dialogs))
        // The shortcuts list is read from the most recently shown dialog, which is an appcompat
        // AlertDialog.
        return (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
    }

    /**
     * The view tree is the one Robolectric inflated for that widget id.
     */
    private fun glucoseText(id: Int, viewId: Int): TextView = widgets.getViewFor(id).findViewById(viewId)

    /**
     * Each failure message names the provider class, so a mismatch shows which widget kind failed.
     */
    private fun assertWidgets(placed: List<Pair<Class<out AppWidgetProvider>, Int>>, text: String, colour: Int) = placed.forEach { (kind, id) ->
        val view = glucoseText(id, kinds.getValue(kind).second)
        assertEquals(kind.simpleName, text, view.text.toString())
        assertEquals(kind.simpleName, app.getColor(colour), view.currentTextColor)
    }

    /** The reading 62 ↓ as this app's own, the xDrip+ and the G-Watch broadcast. */
    private fun assertSharedAsThreeBroadcasts(mgDl: Int) {
        val sent = shadowOf(app).broadcastIntents
        val own = sent.last { it.action == ReadingBroadcast.ACTION_READING_SHARED }
        assertEquals(app.packageName, own.`package`)
        assertEquals(mgDl, own.getIntExtra(ReadingBroadcast.EXTRA_GLYCEMIA_MGDL, -1))
        assertEquals("SINGLE_DOWN", own.getStringExtra(ReadingBroadcast.EXTRA_TREND))
        val xdrip = sent.last { it.action == ReadingBroadcast.ACTION_DEXDRIP_BG_ESTIMATE }
        assertEquals(mgDl.toDouble(), xdrip.getDoubleExtra(ReadingBroadcast.EXTRA_DEXDRIP_BG_ESTIMATE, 0.0), 0.0)
        assertEquals("SingleDown", xdrip.getStringExtra(ReadingBroadcast.EXTRA_DEXDRIP_BG_SLOPE_NAME))
        val gwatch = sent.last { it.action == ReadingBroadcast.ACTION_GWATCH_BG_DATA }
        assertEquals(mgDl, gwatch.getIntExtra("glucose", -1))
        assertEquals("\u2193", gwatch.getStringExtra("trend"))
    }

    private fun launch() = Robolectric.buildActivity(PumpDashboardActivity::class.java).setup()
        .also { a -> stops += { a.pause().stop().destroy() } }

    private fun companion() {
        app.controller.setAppRole(PumpController.AppRole.FAMILY_COMPANION)
        // tearDown puts the app back in the pump role, so the next test starts from there.
        stops += { app.controller.setAppRole(PumpController.AppRole.PRIMARY_PUMP) }
    }

    private fun scaled(drawn: Bitmap, like: Bitmap) = Bitmap.createScaledBitmap(drawn, like.width, like.height, true)

    /** Stands in for the status bar service: records the tiles asked to listen again. */
    private fun recordTileRequests(): MutableList<ComponentName> {
        // A thread-safe list is used because a request may be recorded off the test thread while
        // waitFor polls it.
        val asked = CopyOnWriteArrayList<ComponentName>()
        val type = Class.forName("com.android.internal.statusbar.IStatusBarService")
        // Every interface method answers null. Only the tile-listening request is recorded, and
        // its first argument is the tile's component.
        val service = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "requestTileServiceListeningState") asked += args[0] as ComponentName
            null
        }
        // The manager's private binder field is replaced, so its calls reach the proxy.
        StatusBarManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
            .set(app.getSystemService(StatusBarManager::class.java), service)
        return asked
    }

    /** Stands in for the Quick Settings host (API 34+): taps the tile and returns what it opens. */
    private fun tapTile(tile: TileService): PendingIntent {
        var opened: PendingIntent? = null
        val type = Class.forName("android.service.quicksettings.IQSService")
        // Only startActivity is watched. Its second argument is the PendingIntent the tile asks
        // the host to open.
        val host = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name == "startActivity") opened = args[1] as PendingIntent
            null
        }
        // The tile's host binder is swapped the same way before the click.
        TileService::class.java.getDeclaredField("mService").apply { isAccessible = true }.set(tile, host)
        tile.onClick()
        // This throws a NullPointerException if the click opened nothing.
        return opened!!
    }

    /** Types [value] into the Compose text field labelled [label], as a user would. */
    private fun setField(label: String, value: String) {
        // Flattens a view tree depth first, so the Compose roots among all windows can be found.
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }
        Screen.idle()
        // Picks the first unmerged semantics node whose text equals the label, and throws
        // NoSuchElementException if there is none.
        var node: SemanticsNode? = Screen.roots().flatMap(::views).filterIsInstance<ViewRootForTest>()
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
            .first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
        // The label sits under the field, so the search climbs to the nearest ancestor that
        // accepts SetText.
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        // SetText replaces the whole content, like typing over the field.
        node!!.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        Screen.idle()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Gives up after 20 s of wall time, failing with "timed out".
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Screen.idle()
            // Each round runs the main looper, then sleeps 20 ms so background work can progress.
            Thread.sleep(20)
        }
        // A last idle delivers anything posted by the step that met the condition.
        Screen.idle()
    }
}
