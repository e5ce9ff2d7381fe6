/*
 * From the app's start: a family account, a family and its key, guardians joined by QR
 * scans, encrypted readings shared to a guardian install, the recovery code, password reset,
 * sign-out and deletion, against the stand-in family server reached through the app's setting.
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.google.zxing.client.android.Intents
import java.io.File
import org.json.JSONObject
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
import pl.elbenex.mglycemia.core.family.FamilyApi
import pl.elbenex.mglycemia.core.family.FamilyCrypto
import pl.elbenex.mglycemia.core.family.FamilySession
import pl.elbenex.mglycemia.core.family.OfflinePolicy
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs
import stubs.family.FamilyServer

/**
 * Drives family sharing end to end through the Settings screen and several PumpController
 * instances, against a FamilyServer started for each test instance whose port is written into each
 * install's ui_settings. Helpers walk every window's unmerged semantics tree to find nodes, act on
 * them through semantics actions, then poll with await until controller state or on-screen text
 * matches, because server calls finish off the main thread. Extra installs are ContextWrappers
 * that prefix preference and database names, so several controllers share one Robolectric
 * application without sharing data. Cleanups collect in stops and run in tearDown in the order
 * they were added.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FamilySharingTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use re-reads PumpApp.controller rather than holding one instance from
     * construction.
     */
    private val patient get() = (app as PumpApp).controller
    /**
     * Starts as the test instance is built; JUnit builds one instance per test method, so each
     * test gets its own server and port.
     */
    private val server = FamilyServer().start()
    /**
     * The server stop is always the first cleanup; launch and the tests append activity teardown
     * and role resets after it.
     */
    private val stops = mutableListOf<() -> Unit>({ server.stop() })

    @After
    fun tearDown() {
        stops.forEach { it() }
        // Drains main-looper work posted by the cleanups before the next test begins.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Another install on the same phone: its own preferences and database. */
    private class Install(base: Context, val name: String) : ContextWrapper(base) {
        /**
         * Returning this keeps callers of getApplicationContext on this install, so their
         * preferences and databases stay under the prefixed names.
         */
        override fun getApplicationContext(): Context = this
        /**
         * For example, install "guardian" asking for "ui_settings" gets "guardian_ui_settings".
         */
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("${this.name}_$name", mode)
        override fun getDatabasePath(name: String): File = super.getDatabasePath("${this.name}_$name")
    }

    /**
     * commit writes synchronously, so the URL is stored before the caller goes on to build a
     * controller on this context.
     */
    private fun pointAtServer(context: Context) =
        context.getSharedPreferences("ui_settings", 0).edit().putString("family_api_url", "http://localhost:${server.port}").commit()

    /**
     * Accepts the risk notice, marks onboarding done, grants notification and Bluetooth
     * permissions and records the update check as just done, so the dashboard opens straight to
     * its normal screen.
     */
    private fun launch(): PumpDashboardActivity {
        RiskNotice.accept(app)
        OnboardingPrefs.setDone(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT)
        app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", System.currentTimeMillis()).apply()
        pointAtServer(app)
        val controller = Robolectric.buildActivity(PumpDashboardActivity::class.java).setup()
        // Registered so tearDown pauses, stops and destroys the activity even when the test fails
        // midway.
        stops += { controller.pause().stop().destroy() }
        // All family controls used by the tests live on the Settings page.
        Screen.click(app.getString(R.string.nav_settings))
        return controller.get()
    }

    /**
     * Idles first so posted work runs, then returns the first non-null value; false is not null,
     * so Boolean conditions are turned into T? with takeIf { it }. With the default 20_000 ms and
     * 50 ms sleeps that is at most about 400 polls before check throws with the label.
     */
    private fun <T : Any> await(what: String, timeoutMs: Long = 20_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            Screen.idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        fun views(v: android.view.View): List<android.view.View> =
            listOf(v) + ((v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        Screen.idle()
        // Collects every view under each root, keeps the Compose roots and flattens their unmerged
        // semantics trees, so labels and fields appear as separate nodes.
        return Screen.roots().flatMap { root ->
            views(root).filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }
        }
    }

    /**
     * Joins all Text entries with spaces; a node without text gives an empty string rather than
     * null.
     */
    private fun SemanticsNode.text(): String = config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }.orEmpty()

    /**
     * Matches the node itself or any descendant exactly, so a text field counts through its label
     * child.
     */
    private fun SemanticsNode.has(text: String): Boolean = text() == text || children.any { it.has(text) }

    /** Types [value] into the last text field labelled [label], as a user would. */
    private fun type(label: Int, value: String) {
        // last picks the final match in traversal order, so when two fields carry the same label
        // the later one receives the text.
        val field = nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null && it.has(app.getString(label)) }
        field.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        Screen.idle()
    }

    /** Taps the last node showing exactly [label] (or its clickable parent). */
    private fun tap(label: Int) {
        var node: SemanticsNode? = nodes().last { it.text() == app.getString(label) }
        // Climbs parents until one has OnClick; reaching the root without one throws on the !!.
        while (node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node.config[SemanticsActions.OnClick].action!!()
        Screen.idle()
    }

    /**
     * Substring match over all screen texts, so formatted messages can be found inside longer
     * lines.
     */
    private fun shows(text: String) = Screen.texts().any { it.contains(text) }

    /** Scan code → the scanner → its result carrying [qr], as ScanContract hands it back. */
    private fun scan(activity: PumpDashboardActivity, qr: String) {
        tap(R.string.family_code_scan)
        // Takes the intent the scan button started and answers it with the QR text under
        // Intents.Scan.RESULT, as the scanner would.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, qr))
        Screen.idle()
    }

    /**
     * The formatted string is both what must appear on screen and the label shown on timeout.
     */
    private fun message(res: Int, vararg args: Any) = await(app.getString(res, *args)) { shows(app.getString(res, *args)).takeIf { it } }

    /** Registers and verifies an account through the controller, as the Settings form calls it. */
    private fun register(controller: PumpController, email: String, password: String) {
        // The third argument is true here, while the plain sign-in on the third install passes
        // false.
        controller.familySignIn(email, password, true)
        // The server issues the code asynchronously under "verify:" plus the email, so it is
        // polled rather than read once.
        val code = await("the code for $email") { server.codes["verify:$email"] }
        controller.familyVerifyCode(email, code)
        await("$email signed in") { controller.state.value.familyLinked.takeIf { it } }
    }

    private fun offlineNotice() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.extras.getString(Notification.EXTRA_TITLE) == app.getString(R.string.guardian_offline_title) }

    @Test
    fun patientRegistersInvitesGuardianByQrAndGuardianFollowsDecryptedReadings() {
        val activity = launch()
        val email = "patient@example.org"
        tap(R.string.auth_mode_register)
        type(R.string.family_email_hint, email)
        type(R.string.family_password_hint, "patient1")
        // "patient1" is refused for its length before the other rules are tried.
        message(R.string.auth_error_password_length)
        type(R.string.family_password_hint, "my patient@example pass")
        message(R.string.auth_error_password_contains_email)
        type(R.string.family_password_hint, "correct horse 1")
        type(R.string.auth_password_repeat, "correct horse 2")
        message(R.string.auth_error_password_mismatch)
        type(R.string.auth_password_repeat, "correct horse 1")
        Screen.click(app.getString(R.string.auth_consent_prefix))
        tap(R.string.family_register)
        message(R.string.auth_code_sent, email)
        val first = server.codes.getValue("verify:$email")
        // Chooses a code that always differs from the issued one: if the server sent "000000" it
        // types "111111", otherwise "000000".
        type(R.string.auth_code_label, if (first == "000000") "111111" else "000000")
        tap(R.string.auth_code_confirm)
        message(R.string.family_msg_code_wrong)
        tap(R.string.auth_code_resend)
        message(R.string.family_msg_code_resent)
        // Resending may change the code, so it is read from the server again.
        type(R.string.auth_code_label, server.codes.getValue("verify:$email"))
        tap(R.string.auth_code_confirm)
        await("signed in") { shows(email).takeIf { patient.state.value.familyLinked } }

        tap(R.string.family_code_regenerate)
        // Requires both the primary badge on screen and the OWNER role in state before going on.
        await("the family") { Screen.texts().contains(app.getString(R.string.role_badge_primary)).takeIf { it && patient.state.value.familyRole == "OWNER" } }
        tap(R.string.family_start_guardian)
        val invite = await("the invite QR") { patient.state.value.familyInviteQr }
        assertTrue(invite.startsWith("MGLINV:"))

        // The guardian's phone: its own install, signed in; its scans go through the activity's scan handler.
        val install = Install(app, "guardian")
        pointAtServer(install)
        val guardian = PumpController(install)
        register(guardian, "guardian@example.org", "guardian pass 1")
        // The activity's scan handler acts through activity.controller, so swapping it in lets the
        // guardian's controller receive the scans; it is swapped back before the patient scans.
        activity.controller = guardian
        scan(activity, "https://example.org/not-a-family-code")
        assertEquals(app.getString(R.string.family_code_scan_invalid), ShadowToast.getTextOfLatestToast())
        // The invite is handed back with the "mglycemia:" prefix a scanned link carries.
        scan(activity, "mglycemia:$invite")
        activity.controller = patient
        val key = await("the guardian key QR") { guardian.state.value.familyGuardianKeyQr }
        assertEquals(app.getString(R.string.family_msg_show_key), guardian.state.value.familyMessage)
        guardian.setAppRole(PumpController.AppRole.FAMILY_COMPANION)
        // Resets the shared role at teardown so later tests start as the primary pump.
        stops += { guardian.setAppRole(PumpController.AppRole.PRIMARY_PUMP) }

        scan(activity, key)
        message(R.string.family_msg_guardian_added)
        await("the guardian listed") { Screen.texts().contains(app.getString(R.string.family_guardian_revoke)).takeIf { it } }
        assertEquals("k1", patient.state.value.familyGuardians.single().keyId)

        // The patient's phone last sent a reading 70 minutes ago, then stopped.
        val session = FamilySession.decode(app.getSharedPreferences("ui_settings", 0).getString("family_session", null))!!
        // 70 minutes is 4_200_000 ms before now, old enough that the guardian must report the
        // patient offline.
        val lastAt = System.currentTimeMillis() - 70 * 60_000L
        val plain = JSONObject().put("mgDl", 123).put("trend", "FLAT").put("atMs", lastAt).toString().toByteArray()
        assertTrue(FamilyApi("http://localhost:${server.port}").postReading(session.token, session.familyId,
            FamilyCrypto.encrypt(session.keyring, plain, "$lastAt", lastAt)).ok)

        // A restart of the guardian's app keeps its account and pending key, and picks up the family key.
        val restarted = PumpController(install).also { c -> stops += { c.setAppRole(PumpController.AppRole.PRIMARY_PUMP) } }
        assertEquals("guardian@example.org", restarted.state.value.familyEmail)
        await("the patient offline") { restarted.state.value.patientFreshness?.takeIf { it == OfflinePolicy.Status.OFFLINE } }
        assertEquals(lastAt, restarted.state.value.patientLastReadingMs)
        assertEquals(123, restarted.state.value.glucoseMgDl)
        assertEquals("GUARDIAN", restarted.state.value.familyRole)
        // Polls the shadow NotificationManager for a notification titled with the offline title.
        await("the offline warning") { offlineNotice().takeIf { it } }

        patient.setVirtualPump(true)
        stops += { patient.setVirtualPump(false) }
        // The virtual pump produces a fresh reading; its timestamp is what the guardian must later
        // show.
        val at = await("a new reading on the patient's phone") { patient.state.value.glucoseAt }

        // The recovery code gives the family key to the patient's account on a third install.
        tap(R.string.family_recovery_show)
        val code = patient.state.value.familyRecoveryCode!!
        await("the code shown") { shows(code).takeIf { it } }
        val third = PumpController(Install(app, "third").also(::pointAtServer))
        third.familySignIn(email, "correct horse 1", false)
        await("the third install signed in") { third.state.value.familyLinked.takeIf { it } }
        // replaceFirst on code[0] swaps the first character to 'A' or 'B', whichever differs, e.g.
        // "X7..." becomes "A7...", giving a code one character off.
        third.familyRestoreFromRecovery(code.replaceFirst(code[0], if (code[0] == 'A') 'B' else 'A'))
        await("the mistyped code refused") { third.state.value.familyMessage?.takeIf { it == app.getString(R.string.family_msg_recovery_invalid) } }
        third.familyRestoreFromRecovery(code)
        await("the key restored") { third.state.value.familyMessage?.takeIf { it == app.getString(R.string.family_msg_restored) } }
        // Reads the third install's prefixed preferences to confirm the restored session carries
        // the same data key and family id.
        val restored = FamilySession.decode(Install(app, "third").getSharedPreferences("ui_settings", 0).getString("family_session", null))!!
        assertTrue(restored.keyring.dataKey.contentEquals(session.keyring.dataKey))
        assertEquals(session.familyId, restored.familyId)

        // The guardian's next poll brings the new reading, decrypted.
        await("the new reading on the guardian's phone", 40_000) {
            // All three must hold together: the same reading time, ONLINE status and the offline
            // notification gone.
            restarted.state.value.takeIf { it.glucoseAt == at && it.patientFreshness == OfflinePolicy.Status.ONLINE && !offlineNotice() }
        }
        assertEquals(patient.state.value.glucoseMgDl, restarted.state.value.glucoseMgDl)

        tap(R.string.family_guardian_revoke)
        // Waits until both the state list is empty and the revoke button has left the screen.
        await("the guardian removed") { patient.state.value.familyGuardians.isEmpty().takeIf { it && app.getString(R.string.family_guardian_revoke) !in Screen.texts() } }
    }

    @Test
    fun passwordResetSignInRestartSignOutAndDeleteAccount() {
        launch()
        val email = "owner@example.org"
        register(patient, email, "first password 1")
        tap(R.string.family_code_regenerate)
        await("the family") { patient.state.value.familyRole?.takeIf { it == "OWNER" } }
        // The account, its family and role survive a restart.
        val restarted = PumpController(app).state.value
        assertEquals(listOf(true, email, "OWNER"), listOf(restarted.familyLinked, restarted.familyEmail, restarted.familyRole))

        tap(R.string.family_sign_out)
        // Sign-out shows the sign-in form, recognised by its forgot-password link, and clears
        // familyLinked.
        await("the sign-in form") { shows(app.getString(R.string.auth_forgot_password)).takeIf { it && !patient.state.value.familyLinked } }
        tap(R.string.auth_forgot_password)
        type(R.string.family_email_hint, email)
        tap(R.string.auth_forgot_password_submit)
        message(R.string.auth_reset_code_sent, email)
        // Backing out abandons the first reset; a new code is then requested before completing
        // one.
        tap(R.string.auth_back)
        await("the reset cancelled") { shows(app.getString(R.string.auth_forgot_password)).takeIf { it } }
        tap(R.string.auth_forgot_password)
        type(R.string.family_email_hint, email)
        tap(R.string.auth_forgot_password_submit)
        message(R.string.auth_reset_code_sent, email)
        // Reset codes are stored under "reset:" plus the email, apart from verification codes.
        type(R.string.auth_code_label, server.codes.getValue("reset:$email"))
        type(R.string.auth_reset_new_password, "second password 2")
        type(R.string.auth_reset_repeat_password, "second password 2")
        tap(R.string.auth_reset_submit)
        message(R.string.family_msg_password_changed)

        type(R.string.family_email_hint, email)
        type(R.string.family_password_hint, "first password 1")
        tap(R.string.family_sign_in)
        // After the reset the old password must fail.
        message(R.string.family_msg_sign_in_failed)
        type(R.string.family_password_hint, "second password 2")
        tap(R.string.family_sign_in)
        await("signed in again") { shows(email).takeIf { patient.state.value.familyLinked } }

        // The first tap brings up the password field that the following lines type into.
        tap(R.string.family_delete_confirm)
        type(R.string.family_delete_password_label, "not my password")
        tap(R.string.family_delete_confirm)
        message(R.string.family_delete_error_password)
        type(R.string.family_delete_password_label, "second password 2")
        tap(R.string.family_delete_confirm)
        message(R.string.family_msg_account_deleted)
        assertEquals(false, patient.state.value.familyLinked)
        // After deletion the server answers a login with the final password with 401.
        assertEquals(401, FamilyApi("http://localhost:${server.port}").login(email, "second password 2").status)
    }

    @Test
    fun deleteRefusalsAreToldApart() {
        val owner = PumpController(Install(app, "owner").also(::pointAtServer))
        register(owner, "locked@example.org", "locked password 1")
        // Starts a deletion and waits until the controller is no longer busy and has a failure
        // message, returning that message.
        fun refusal(password: String) = owner.deleteFamilyAccount(password).let {
            await("the refusal") { owner.state.value.takeIf { !it.familyBusy }?.familyDeleteFailure }
        }
        // Five wrong passwords are each refused as password errors; the sixth try, with the right
        // password, must then be refused as rate-limited.
        repeat(5) { assertEquals(app.getString(R.string.family_delete_error_password), refusal("wrong $it")) }
        assertEquals(app.getString(R.string.family_delete_error_rate_limited), refusal("locked password 1"))
        // Binding port 0 yields a free port that is closed again at once, so connecting to it
        // fails.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        Install(app, "owner").getSharedPreferences("ui_settings", 0).edit().putString("family_api_url", "http://localhost:$closed").commit()
        assertEquals(app.getString(R.string.family_msg_no_connection), refusal("locked password 1"))
        // None of the refusals may sign the account out.
        assertEquals(true, owner.state.value.familyLinked)
    }
}
