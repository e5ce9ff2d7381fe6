/*
 * From the app's start: Nightscout upload and tile, sync-server telemetry and a companion
 * install, diagnostics reports, sealed opt-in diagnostics, logs and the feedback mail, against the
 * stand-ins in stubs/ reached through the app's own settings.
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import pl.elbenex.mglycemia.core.diagnostics.DiagnosticsUploader
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs
import stubs.diagnostics.DiagnosticsCollector
import stubs.nightscout.NightscoutServer
import stubs.sync.SyncServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NetworkJobsTest {

    /**
     * JUnit creates a new instance for each test, so this value is fetched per test.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val controller get() = (app as PumpApp).controller
    private val stops = mutableListOf<() -> Unit>()

    @After
    fun tearDown() {
        // Stops run in the order they were added, then the main looper is drained.
        stops.forEach { it() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The first-run steps are marked done first, so the dashboard opens on its tabs. The activity
     * is then left on Settings.
     */
    private fun launch(): PumpDashboardActivity {
        RiskNotice.accept(app)
        OnboardingPrefs.setDone(app)
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN,
        )
        // apply() writes in the background, but readers in this process see the new value at once.
        app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", System.currentTimeMillis()).apply()
        val controller = Robolectric.buildActivity(PumpDashboardActivity::class.java).setup()
        stops += { controller.pause().stop().destroy() }
        Screen.click(app.getString(R.string.nav_settings))
        return controller.get()
    }

    /**
     * Polls until value returns non-null, idling the main looper each round. After 20 s it throws
     * IllegalStateException naming what it waited for.
     */
    private fun <T : Any> await(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            Screen.idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * Returns the latest toast of the test, which can be one from an earlier step if no new toast
     * appeared.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        Screen.idle()
        // Collects every unmerged semantics node of every Compose root in every window.
        return Screen.roots().flatMap { root ->
            fun views(v: android.view.View): List<android.view.View> =
                listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
            views(root).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
        }
    }

    /**
     * Joins all text parts of a node with spaces, and returns empty when the node has none.
     */
    private fun SemanticsNode.text(): String = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

    /** Fills the Nightscout card in Settings as a user would and taps its Save. */
    private fun saveNightscout(url: String, secret: String) {
        // Each field is the editable node that has a child carrying the field's label.
        listOf(R.string.nightscout_url_label to url, R.string.nightscout_secret_label to secret).forEach { (label, value) ->
            val field = nodes().first { n ->
                n.config.getOrNull(SemanticsActions.SetText) != null && n.children.any { it.text() == app.getString(label) }
            }
            field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        }
        val all = nodes()
        val from = all.indexOfFirst { it.text() == app.getString(R.string.nightscout_enabled) }
        // The switch is the first toggleable node after the enabled label in traversal order.
        val switch = all.drop(from).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        // The switch is tapped only when not already on, so saving a second time does not turn the
        // upload off.
        if (switch.config[SemanticsProperties.ToggleableState].name != "On") switch.config[SemanticsActions.OnClick].action!!()
        Screen.idle()
        // Save is also searched after the enabled label, then the search climbs to the nearest
        // clickable ancestor.
        var save: SemanticsNode? = nodes().let { n -> n.drop(n.indexOfFirst { it.text() == app.getString(R.string.nightscout_enabled) }) }
            .first { it.text() == app.getString(R.string.save) }
        while (save!!.config.getOrNull(SemanticsActions.OnClick) == null) save = save.parent
        save.config[SemanticsActions.OnClick].action!!()
        Screen.idle()
    }

    /** Nightscout's direction name for a trend, e.g. FORTY_FIVE_UP → FortyFiveUp. */
    private fun direction(trend: String) = trend.split('_').joinToString("") { it.lowercase().replaceFirstChar(Char::uppercase) }

    @Test
    fun nightscoutGetsEachReadingTileSendsLatestAndWrongSecretOrHttpIsRefused() {
        // The test server checks the secret and records each entry it accepts.
        val site = NightscoutServer("site-secret-1").start().also { s -> stops += { s.stop() } }
        val trustedBefore = HttpsURLConnection.getDefaultSSLSocketFactory()
        // The default HTTPS socket factory is replaced with the server's client context, so its
        // certificate is accepted. A stop restores the earlier factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(site.clientSslContext().socketFactory)
        stops += { HttpsURLConnection.setDefaultSSLSocketFactory(trustedBefore) }
        launch()

        // Plain http is refused before anything is stored or enabled.
        saveNightscout("http://localhost:${site.port}", "site-secret-1")
        assertEquals(app.getString(R.string.nightscout_https_required), toast())
        assertEquals(false, controller.isNightscoutEnabled())
        saveNightscout(site.url, "site-secret-1")
        assertEquals(app.getString(R.string.nightscout_saved_toast), toast())
        assertEquals(site.url, controller.state.value.nightscoutUrl)

        controller.setVirtualPump(true)
        stops += { controller.setVirtualPump(false) }
        // The first accepted entry carries the shown value, the direction name (e.g. SINGLE_DOWN →
        // SingleDown) and the reading time in ms.
        val entry = await("the first reading on the site") { site.entries.firstOrNull() }
        val shown = controller.state.value
        assertEquals(shown.glucoseMgDl, entry.getInt("sgv"))
        assertEquals(direction(shown.trend!!.name), entry.getString("direction"))
        assertEquals(shown.glucoseAt!!.toEpochMilli(), entry.getLong("date"))
        // Settings shows the upload time after the OK label and a colon.
        await("the upload time in Settings") { Screen.texts().firstOrNull { it.startsWith(app.getString(R.string.tile_nightscout_ok) + ":") } }

        val tile = Robolectric.setupService(NightscoutTileService::class.java)
        tile.onClick()
        assertEquals(app.getString(R.string.tile_nightscout_sent), toast())
        // The latest stored reading: a repeat of the same value within minutes keeps the earlier row's time.
        val sent = await("the tile's reading") { site.entries.getOrNull(1) }
        assertEquals(entry.getInt("sgv"), sent.getInt("sgv"))
        assertEquals(entry.getString("direction"), sent.getString("direction"))

        // The server also accepts the secret as the lowercase hex of its SHA-1 digest, 40
        // characters long. %02x writes each byte as two digits, e.g. -1 as ff.
        val hashed = java.security.MessageDigest.getInstance("SHA-1").digest("site-secret-1".toByteArray())
        saveNightscout(site.url, hashed.joinToString("") { "%02x".format(it) })
        tile.onClick()
        await("the reading sent with the hashed secret") { site.entries.getOrNull(2) }

        saveNightscout(site.url, "not-the-secret")
        tile.onClick()
        // A wrong secret leaves HTTP 401 in the last-upload state and adds no entry, so the count
        // stays at 3.
        await("the refusal") { controller.state.value.nightscoutLastUpload?.takeIf { it.httpCode == 401 } }
        assertEquals(3, site.entries.size)
        await("the refusal in Settings") { Screen.texts().firstOrNull { it == app.getString(R.string.nightscout_upload_failed, "HTTP 401") } }
    }

    /** A second install on the same phone: its own preferences and database. */
    private class SecondInstall(base: Context) : ContextWrapper(base) {
        /**
         * Returning itself keeps code that asks for the application context inside the prefixed
         * names.
         */
        override fun getApplicationContext(): Context = this
        /**
         * The "second_" prefix gives this controller its own preferences files and database, apart
         * from the app's.
         */
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("second_$name", mode)
        override fun getDatabasePath(name: String): File = super.getDatabasePath("second_$name")
    }

    @Test
    fun syncServerHoldsTelemetryCompanionShowsItAndDiagnosticReportsLand() {
        val sync = SyncServer().start().also { s -> stops += { s.stop() } }
        launch()
        // With upload off and no sync server set, Send now only shows a warning.
        controller.setDiagnosticsUpload(false)
        Screen.click(app.getString(R.string.diag_send_now))
        assertEquals(app.getString(R.string.diag_need_server), toast())

        val url = "http://localhost:${sync.port}"
        // The family code keys both the telemetry and the reports on the server.
        val code = controller.getFamilyCode()
        controller.setSyncServerUrl(url)
        controller.setVirtualPump(true)
        stops += { controller.setVirtualPump(false) }
        val sample = await("telemetry on the sync server") { sync.telemetry[code]?.firstOrNull() }
        val patient = controller.state.value
        assertEquals(patient.glucoseMgDl, sample.getInt("glucoseMgDl"))
        assertEquals(patient.trend!!.name, sample.getString("trend"))
        assertEquals(patient.glucoseAt!!.toEpochMilli(), sample.getLong("timestampMs"))

        // A second controller in the same process acts as another phone sharing the same code.
        val companion = PumpController(SecondInstall(app))
        stops += { companion.setAppRole(PumpController.AppRole.PRIMARY_PUMP) }
        companion.setSyncServerUrl(url)
        companion.setFamilyCode(code)
        companion.setAppRole(PumpController.AppRole.FAMILY_COMPANION)
        // The companion counts as up to date once its reading time equals the patient's.
        await("the patient's reading on the companion") { companion.state.value.glucoseAt?.takeIf { it == patient.glucoseAt } }
        assertEquals(patient.glucoseMgDl, companion.state.value.glucoseMgDl)
        assertEquals(patient.trend, companion.state.value.trend)

        controller.logDiagnostic("report marker line")
        Screen.click(app.getString(R.string.diag_send_now))
        assertEquals(app.getString(R.string.diag_sending), toast())
        val report = await("the report") { sync.reports[code]?.firstOrNull() }
        assertTrue(report.getString("report").contains("report marker line"))

        // Connection faults send a report at most every 10 minutes.
        controller.maybeUploadDiagnostics()
        controller.maybeUploadDiagnostics()
        await("the fault report") { sync.reports[code]?.getOrNull(1) }
        // The pause gives a third report time to arrive, if one were sent, before the count is
        // checked.
        Thread.sleep(300)
        assertEquals(2, sync.reports[code]!!.size)
    }

    @Test
    fun optInDiagnosticsSealOnlyNewAppLogLinesToTheCollector() {
        // The collector is built from a key set read from the stubs folder, which lets it open the
        // sealed batches.
        val collector = DiagnosticsCollector(File("stubs/diagnostics/dev_log_private_keyset.json").readText())
            .start().also { c -> stops += { c.stop() } }
        // Points the uploader at the local collector.
        DiagnosticsUploader.setEndpoint(app, "http://localhost:${collector.port}")
        controller.setDiagnosticsUpload(true)
        controller.logDiagnostic("opt-in first line")
        controller.maybeUploadDiagnostics()
        val first = await("the first sealed batch") { collector.batches.firstOrNull() }
        assertEquals("app", first.getString("kind"))
        assertTrue(first.getJSONArray("lines").toString().contains("opt-in first line"))
        // The cursor ends with the last line sent, marking where the next batch starts.
        await("the moved watermark") { DiagnosticsUploader.appLogCursor(app)?.takeIf { it.endsWith("opt-in first line") } }

        controller.setDiagnosticsUpload(false)
        controller.logDiagnostic("opt-in second line")
        // With upload off, this call sends nothing and leaves the cursor where it was.
        controller.maybeUploadDiagnostics()
        controller.setDiagnosticsUpload(true)
        controller.logDiagnostic("opt-in third line")
        controller.maybeUploadDiagnostics()
        val later = await("the next sealed batch") {
            collector.batches.last().getJSONArray("lines").toString().takeIf { it.contains("opt-in third line") }
        }
        // There are two batches in all, because the call made while off added none.
        assertEquals(2, collector.batches.size)
        // The second line, logged while off, still goes once upload is back on, because the cursor
        // stayed after the first line. The first line is not sent again.
        assertTrue(later.contains("opt-in second line") && !later.contains("opt-in first line"))
    }

    @Test
    fun logsCopyClearAndFeedbackMailCarriesTheLogLines() {
        val activity = launch()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        // Starting from an empty log makes the copy produce the empty-log text.
        controller.clearLog()
        Screen.click(app.getString(R.string.btn_copy_logs))
        assertEquals(app.getString(R.string.logs_empty), clipboard.primaryClip!!.getItemAt(0).text)

        controller.logDiagnostic("feedback marker line")
        Screen.click(app.getString(R.string.btn_copy_logs))
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.contains("feedback marker line"))

        // Unresolved intents now throw, so with no mail app the feedback button shows a toast
        // instead.
        shadowOf(app).checkActivities(true)
        Screen.click(app.getString(R.string.settings_send_feedback))
        await("the no-mail toast") { toast()?.takeIf { it == app.getString(R.string.feedback_no_mail_app) } }

        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        // Registering a mail app that handles SENDTO with mailto data makes the next tap start it.
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("mailto")
        })
        Screen.click(app.getString(R.string.settings_send_feedback))
        val intent = await("the mail intent") { shadowOf(activity).nextStartedActivity }
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        // The address stays before the query; the body decodes to the header, prompt and log lines.
        val (address, query) = intent.data.toString().split("?", limit = 2)
        assertEquals(app.getString(R.string.feedback_mailto), address)
        // The subject comes first in the query, and the body is the decoded text after "&body=".
        val body = Uri.decode(query.substringAfter("&body="))
        assertTrue(query.startsWith("subject=MGlycemia"))
        assertTrue(body.startsWith(app.getString(R.string.feedback_header, "1.0-beta110", Build.MODEL)))
        assertTrue(body.contains(app.getString(R.string.feedback_prompt)) && body.contains("feedback marker line"))

        Screen.click(app.getString(R.string.btn_clear_logs))
        // Clearing leaves the state's log as an empty string.
        assertEquals("", controller.state.value.log)
    }
}
