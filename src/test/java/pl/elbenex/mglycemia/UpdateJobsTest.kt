/*
 * From the app's start: the automatic and manual update checks, the update dialog and
 * notification, and the download handed to the system installer, against the update server
 * stand-in in stubs/update reached through the app's "updates" preferences. The served APKs are
 * built here with aapt and signed with jarsigner; the installed app gets the signing key's
 * certificate.
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.security.KeyStore
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.shadows.ShadowToast
import pl.elbenex.mglycemia.ui.UpdateUiState
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs
import stubs.update.ApkArchivePackageManager
import stubs.update.UpdateServer

/**
 * Runs the app's update flow under Robolectric against an UpdateServer that serves whatever files
 * the test puts in its folder. Helpers build real APKs with aapt, sign them with keystores made by
 * keytool, and copy them with a latest.json into that folder. installedSigner sets the certificate
 * the installed package reports, which the app compares with the download's signer. launch writes
 * the preferences that skip the notice and onboarding and point the app at the server, then starts
 * the dashboard. await polls a value while stepping the main looper. Cleanups collect in stops,
 * with activity teardown put in front of server shutdown and folder deletion.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [ApkArchivePackageManager::class])
class UpdateJobsTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Shared by all tests and runs, so keystores and build directories made earlier are reused.
     */
    private val work = File("target/update-test").apply { mkdirs() }
    /**
     * The nanoTime suffix gives each test instance its own empty served folder.
     */
    private val folder = File(work, "site-${System.nanoTime()}").apply { mkdirs() }
    /**
     * Started while the test instance is built, so every test has a running server before its body
     * runs.
     */
    private val server = UpdateServer(folder).start()
    /**
     * Runs in list order at teardown; launch inserts at index 0, so activities end before the
     * server stops and the folder is deleted.
     */
    private val stops = mutableListOf<() -> Unit>({ server.stop() }, { folder.deleteRecursively() })
    /**
     * A getter, so each use takes the shadow of the current main looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() {
        stops.forEach { it() }
        // Drains tasks posted by the cleanups so none run into the next test.
        looper.idle()
    }

    /**
     * Merging stderr into stdout puts all of the tool's output in one stream, and reading it fully
     * before waitFor keeps the child from stalling on a full pipe.
     */
    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes().decodeToString()
        // A nonzero exit throws IllegalStateException naming the tool, with its output.
        check(p.waitFor() == 0) { "${cmd.first()}: $out" }
    }

    /** The certificate of [key], made with keytool on first use. */
    private fun signer(key: String): ByteArray {
        // keytool runs only when no keystore for this key exists in work yet; the alias equals the
        // key name.
        val store = File(work, "$key.p12")
        if (!store.exists()) run("keytool", "-genkeypair", "-keystore", store.path, "-storetype", "PKCS12", "-storepass",
            "stand-in", "-alias", key, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=$key", "-validity", "3650")
        // Opens the PKCS12 store with the same password keytool was given.
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "stand-in".toCharArray()) } }
        // Returns the DER bytes of the certificate stored under that alias.
        return keys.getCertificate(key).encoded
    }

    /** An APK of this package, 1.5 MB, signed with [key]. */
    private fun signedApk(version: String, code: Int, key: String): File {
        // Makes sure the keystore exists before jarsigner needs it below.
        signer(key)
        // One build directory per key and version, holding the manifest and an assets folder.
        val dir = File(work, "$key-$version").apply { File(this, "assets").mkdirs() }
        // The manifest uses the app's own package name, so the APK is an update of this package
        // with the given code and version name.
        File(dir, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="${app.packageName}" android:versionCode="$code" android:versionName="$version"><application/></manifest>""")
        // 1,572,864 − 4,000 = 1,568,864 random bytes seeded by code, so rebuilding the same code
        // gives the same payload.
        File(dir, "assets/payload.bin").writeBytes(Random(code).nextBytes(1_572_864 - 4_000))
        // The name matches the apkUrl that publish writes, so copying it into the folder serves it
        // at that path.
        val apk = File(dir, "MGLycemia-$version.apk")
        // -f overwrites an earlier build; the framework resources are passed with -I so the
        // manifest's android attributes compile.
        run("aapt", "package", "-f", "-M", "$dir/AndroidManifest.xml", "-A", "$dir/assets",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
        // Signs the APK in place with the key's keystore and alias.
        run("jarsigner", "-keystore", "$work/$key.p12", "-storepass", "stand-in", apk.path, key)
        return apk
    }

    /** Publishes a release in the stand-in's folder as a download site would. */
    private fun publish(version: String, notes: String, apk: File? = null, code: Int? = null) {
        // With no APK only latest.json changes; the copy keeps the file name the manifest's apkUrl
        // refers to.
        apk?.copyTo(File(folder, apk.name), overwrite = true)
        // apkUrl is relative; the manifest test expects the checker to resolve it against the
        // server's address.
        val json = JSONObject().put("version", version).put("notes", notes).put("apkUrl", "MGLycemia-$version.apk")
        // versionCode is written only when given; without it the checker compares version strings.
        code?.let { json.put("versionCode", it) }
        // Overwrites the manifest, so each publish replaces the previous release.
        File(folder, "latest.json").writeText(json.toString())
    }

    /**
     * Robolectric then reports cert as the installed app's signer; the foreign-key case shows a
     * download signed otherwise is refused.
     */
    private fun installedSigner(cert: ByteArray) {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(Signature(cert))) }
    }

    /** The four update addresses in the app's settings, all at the stand-in. */
    private fun pointAtServer() = app.getSharedPreferences("updates", 0).edit()
        .putString("manifest_url", "${server.url}/latest.json")
        .putString("releases_api_url", "${server.url}/repos/owner/app/releases/latest")
        .putString("releases_latest_url", "${server.url}/owner/app/releases/latest")
        .putString("releases_atom_url", "${server.url}/owner/app/releases.atom").apply()

    /**
     * With the default lastCheck of now the automatic check at start is skipped; null writes
     * nothing, keeping whatever a previous check stored.
     */
    private fun launch(lastCheck: Long? = System.currentTimeMillis()): ActivityController<PumpDashboardActivity> {
        // Both flags let setup() land on the dashboard instead of the notice or the wizard.
        RiskNotice.accept(app)
        OnboardingPrefs.setDone(app)
        // Granted up front, so the notification and Bluetooth permissions are already held when
        // the dashboard starts.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_SCAN)
        pointAtServer()
        lastCheck?.let { app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", it).apply() }
        // setup() takes the activity through create, start, resume and visible.
        val activity = Robolectric.buildActivity(PumpDashboardActivity::class.java).setup()
        // Added at the front so the activity ends before the server stops; skipped when the test
        // destroyed it already.
        stops.add(0) { if (!activity.get().isDestroyed) activity.pause().stop().destroy() }
        return activity
    }

    /**
     * Calls step, then value, returning the first non-null value; otherwise sleeps 5 ms and
     * retries, throwing after 20 seconds with the description.
     */
    private fun <T : Any> await(what: String, step: () -> Unit = Screen::idle, value: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            step()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    /**
     * Depth-first, each view before its descendants.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Every shown view of every window, without running the main looper. */
    private fun shownViews() = Screen.roots().flatMap(::views).filter { it.isShown }

    /**
     * Exact match on the full text; null when no shown TextView has it.
     */
    private fun textView(text: String) = shownViews().filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    /**
     * The check button is on the Settings screen, so the tests open Settings first.
     */
    private fun checkNow() = Screen.click(app.getString(R.string.updates_check))

    /**
     * Everything posted to the shadow NotificationManager so far in this test.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * The activity's updateUi property is read through its Kotlin delegate field, a Compose State
     * whose value is the current UpdateUiState.
     */
    private fun updateUi(activity: PumpDashboardActivity): UpdateUiState {
        val field = PumpDashboardActivity::class.java.getDeclaredField("updateUi\$delegate").apply { isAccessible = true }
        return (field.get(activity) as androidx.compose.runtime.State<*>).value as UpdateUiState
    }

    /**
     * Same key for download and installed app, so signatures match and the download should end in
     * an installer intent.
     */
    @Test
    fun manualCheckOffersUpdateWithNotesAndNotificationAndDownloadHandsApkToInstaller() {
        val apk = signedApk("1.0-beta111", 112, "app-key")
        installedSigner(signer("app-key"))
        publish("1.0-beta111", "Smoother chart.\nFaster pump sync.", apk)
        val controller = launch()
        Screen.click(app.getString(R.string.nav_settings))
        checkNow()

        await("the update dialog") { textView(app.getString(R.string.updates_dialog_title, "1.0-beta111")) }
        assertTrue(Screen.texts().contains("Smoother chart.\nFaster pump sync."))
        // single() also fails unless exactly one notification was posted.
        val posted = notifications.single()
        assertEquals("app_updates", posted.channelId)
        assertEquals(app.getString(R.string.updates_available_body, "1.0-beta111"), posted.extras.getString(Notification.EXTRA_TEXT))
        // The controller log records mode, remote version and result for each check.
        assertTrue(controller.get().controllerLog().contains("update check: mode=manual remote=1.0-beta111 result=offered"))

        // Download: step the main looper one task at a time, noting what the dialog and updateUi show.
        textView(app.getString(R.string.updates_download))!!.performClick()
        // Linked sets keep the order of first appearance and drop repeats, so one state held
        // across many tasks counts once.
        val shown = linkedSetOf<String>()
        val states = linkedSetOf<UpdateUiState>()
        var bar: ProgressBar? = null
        // One task per step instead of idling lets intermediate progress be seen before the
        // download ends; the loop stops when an installer intent appears.
        val installer = await("the installer", step = { looper.runOneTask() }) {
            // The last bar seen is kept, since it may be gone once installation starts.
            shownViews().filterIsInstance<ProgressBar>().firstOrNull()?.let { bar = it }
            (bar?.parent as? ViewGroup)?.let { box -> (box.getChildAt(0) as TextView).text.toString().let(shown::add) }
            // Collects every distinct UI state, including those between progress texts.
            states += updateUi(controller.get())
            installerIntent(controller.get())
        }
        // Same formatter and default locale as the app's text, so the strings below compare
        // exactly.
        val total = formatMegabytes(apk.length())
        // At the end the status text shows 100 percent with the full size as both done and total.
        assertTrue(shown.toString(), app.getString(R.string.updates_downloading_percent, 100, total, total) in shown)
        assertEquals(100, bar!!.progress)
        assertFalse(bar!!.isIndeterminate)
        val percents = states.mapNotNull { it.progressPercent }
        // Equal to its sorted copy: percentages never went down in the order seen.
        assertEquals(percents.sorted(), percents)
        assertEquals(100, percents.last())
        // At least one value strictly between 0 and 100, so progress was reported during the
        // download and not only at its end.
        assertTrue(percents.toString(), percents.any { it in 1..99 })
        assertTrue(states.any { it.status == app.getString(R.string.updates_downloading_percent, 100, total, total) })
        // After the download the state is installing, at 100 percent, with the third field false.
        assertEquals(UpdateUiState(app.getString(R.string.updates_installing), 100, false), updateUi(controller.get()))

        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The file provider serves the copy under a name built from ElbeNexCGM and the version,
        // not the served MGLycemia name.
        assertEquals("content://${app.packageName}.fileprovider/updates/ElbeNexCGM-1.0-beta111.apk", installer.data.toString())
        // Without the read grant the installer could not open the content URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // What the installer is granted: the FileProvider names the APK in cache/updates, byte for byte the served one.
        app.contentResolver.query(installer.data!!, null, null, null, null)!!.use {
            // A row must exist for the URI.
            assertTrue(it.moveToFirst())
            // With a null projection the provider answers display name then size, so columns 0 and
            // 1 are name and byte length.
            assertEquals(listOf("ElbeNexCGM-1.0-beta111.apk", apk.length()), listOf(it.getString(0), it.getLong(1)))
        }
        // The cached copy equals the served APK byte for byte.
        assertTrue(apk.readBytes().contentEquals(File(app.cacheDir, "updates/ElbeNexCGM-1.0-beta111.apk").readBytes()))
    }

    /**
     * Takes started activities in order and returns the first with the APK MIME type, or null;
     * each one read is consumed, so a second call sees only later starts.
     */
    private fun installerIntent(activity: PumpDashboardActivity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.type == "application/vnd.android.package-archive" }

    /**
     * Reads the log of the app-wide controller held by PumpApp.
     */
    private fun PumpDashboardActivity.controllerLog() = (application as PumpApp).controller.state.value.log

    /**
     * A published version that the app treats as not newer gives no dialog and no notification.
     */
    @Test
    fun manualCheckSaysUpToDateOrFailedCutsOrReplacesNotesAndRefusesForeignApk() {
        publish("1.0-beta110", "The installed build.")
        val controller = launch()
        Screen.click(app.getString(R.string.nav_settings))
        checkNow()
        await("up to date") { Screen.texts().firstOrNull { it == app.getString(R.string.updates_none) } }
        assertTrue(notifications.isEmpty())

        // 1,500 characters of notes; the dialog shows exactly the first 1,200.
        publish("1.0-beta111", "x".repeat(1_500))
        checkNow()
        await("the dialog with cut notes") { textView("x".repeat(1_200)) }
        textView(app.getString(R.string.updates_later))!!.performClick()
        // Notes of only spaces are replaced by the no-notes placeholder.
        publish("1.0-beta112", "  ")
        checkNow()
        await("the placeholder") { textView(app.getString(R.string.updates_no_notes)) }
        textView(app.getString(R.string.updates_later))!!.performClick()

        // Signed with a key that is not the installed app's: the download fails with its message.
        installedSigner(signer("app-key"))
        publish("1.0-beta113", "Other signer.", signedApk("1.0-beta113", 114, "other-key"))
        checkNow()
        await("the update dialog") { textView(app.getString(R.string.updates_download)) }!!.performClick()
        // The failure shows first as a toast, then as Settings text.
        await("the failure") { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.updates_download_failed) } }
        await("the failure in Settings") { Screen.texts().firstOrNull { it == app.getString(R.string.updates_download_failed) } }
        // No installer was started and no copy was left in the cache.
        assertNull(installerIntent(controller.get()))
        assertFalse(File(app.cacheDir, "updates/ElbeNexCGM-1.0-beta113.apk").exists())

        // With the server down the check itself fails, and the log has ? for the unknown remote
        // version.
        server.stop()
        checkNow()
        await("failed") { Screen.texts().firstOrNull { it == app.getString(R.string.updates_failed) } }
        assertTrue(controller.get().controllerLog().contains("update check: mode=manual remote=? result=failed"))
    }

    /**
     * Fresh preferences and lastCheck null make the check at start run, with no dialog or
     * notification when the app is current.
     */
    @Test
    fun automaticCheckRunsSilentlyAtStartAndAtMostEveryFifteenMinutes() {
        publish("1.0-beta110", "The installed build.")
        launch(lastCheck = null).also { first ->
            await("the automatic check's outcome") { first.get().controllerLog().takeIf { "mode=auto remote=none result=current" in it } }
            Screen.click(app.getString(R.string.nav_settings))
            assertFalse(Screen.texts().any { it == app.getString(R.string.updates_none) })
            assertTrue(notifications.isEmpty())
            first.pause().stop().destroy()
        }
        // The manifest answered, so no release source was asked.
        assertEquals(listOf("/latest.json"), server.requests.toList())
        val checkedAt = app.getSharedPreferences("updates", 0).getLong("lastCheck", 0L)
        // The check stored its time, less than a minute ago.
        assertTrue(System.currentTimeMillis() - checkedAt < 60_000)

        // This launch finds the time stored by the first one, so no request follows.
        launch(lastCheck = null).apply { Screen.idle() }.pause().stop().destroy()
        assertEquals(1, server.requests.size)

        publish("1.0-beta111", "Found by the automatic check.")
        // Fifteen minutes and one second ago is past the interval, so the check runs and finds the
        // new release.
        val later = launch(lastCheck = System.currentTimeMillis() - 15 * 60_000L - 1_000)
        await("the update dialog") { textView("Found by the automatic check.") }
        assertEquals(2, server.requests.size)
        assertTrue("mode=auto remote=1.0-beta111 result=offered" in later.get().controllerLog())
        // The automatic check also posts exactly one notification.
        assertEquals(1, notifications.size)
    }

    @Test
    fun manifestVersionCodeDecidesBeforeVersionStringAndBrokenManifestsFail() {
        pointAtServer()
        // The checker is used directly, without the activity.
        val checker = UpdateChecker(app)
        // Rewrites latest.json, or deletes it for null, then runs the check synchronously.
        fun latest(json: String?): UpdateCheck {
            File(folder, "latest.json").apply { if (json == null) delete() else writeText(json) }
            return runBlocking { checker.latest() }
        }
        // versionCode 111 counts as not newer and 112 as newer, whatever the version strings say.
        assertEquals(UpdateCheck.None, latest("""{"version":"1.0-beta200","versionCode":111,"apkUrl":"a.apk"}"""))
        // The leading v is dropped from the reported version; missing notes become an empty string
        // and apkUrl is resolved on the server.
        val found = latest("""{"version":"v1.0-beta100","versionCode":112,"apkUrl":"a.apk"}""") as UpdateCheck.Found
        assertEquals(AvailableUpdate("1.0-beta100", "", "${server.url}/a.apk", "https://downloads.example/aplikacja/MGlikemia"), found.update)
        // Without versionCode the strings decide, and the extra .1 makes this one newer.
        assertTrue(latest("""{"version":"1.0-beta110.1","apkUrl":"a.apk"}""") is UpdateCheck.Found)
        // A capital V is dropped too, leaving a version not newer than the app's.
        assertEquals(UpdateCheck.None, latest("""{"version":"V1.0-beta110","apkUrl":"a.apk"}"""))
        // No manifest at all gives None rather than Failed.
        assertEquals(UpdateCheck.None, latest(null))
        // A broken manifest falls through to the release sources, which answer 404 here: Failed.
        assertEquals(UpdateCheck.Failed, latest("""{"version":" ","apkUrl":"a.apk"}"""))
        // Truncated JSON is also broken, so it fails after the release sources.
        assertEquals(UpdateCheck.Failed, latest("""{"version":"1.0-beta111"""))
        // Each release source was asked in the broken cases.
        assertTrue(server.requests.containsAll(listOf("/repos/owner/app/releases/latest", "/owner/app/releases/latest", "/owner/app/releases.atom")))
    }

    @Test
    fun versionsCompareByNumbersAndProgressIsAWholePercentOfAKnownTotal() {
        // 111 beats 110 as numbers.
        assertTrue(compareVersions("1.0-beta111", "1.0-beta110") > 0)
        // 10 beats 9 as numbers, not as text.
        assertTrue(compareVersions("1.10", "1.9") > 0)
        assertTrue(compareVersions("1.0-beta99", "1.0-beta110") < 0)
        // A v prefix is ignored and the missing third part counts as 0.
        assertEquals(0, compareVersions("v1.2", "1.2.0"))
        assertTrue(compareVersions("1.2.0.1", "1.2") > 0)
        // 50 of 200 is 25 percent.
        assertEquals(25, downloadProgressPercent(50, 200))
        // 1,572,863 of 1,572,864 is 99.99 percent, cut down to 99, not rounded to 100.
        assertEquals(99, downloadProgressPercent(1_572_863, 1_572_864))
        // Counts above the total are held at 100, and negative counts at 0 below.
        assertEquals(100, downloadProgressPercent(300, 200))
        assertEquals(0, downloadProgressPercent(-5, 200))
        // Sizes beyond the Int range still give 50.
        assertEquals(50, downloadProgressPercent(3_000_000_000L, 6_000_000_000L))
        // A zero total gives no percentage.
        assertNull(downloadProgressPercent(10, 0))
        // One decimal, with the locale's decimal separator.
        assertEquals("1.5 MB", formatMegabytes(1_572_864, Locale.US))
        assertEquals("1,5 MB", formatMegabytes(1_572_864, Locale.GERMANY))
    }
}
