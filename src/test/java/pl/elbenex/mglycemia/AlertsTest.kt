/*
 * Glucose alarms and snooze from virtual pump readings, the predictive low, the alarm
 * delivery banner, the daily summary and the poll/stale wake-ups through their alarms, and the
 * alarm rules (classify, repeat, level change, snooze, reservoir and predictive throttles).
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import pl.elbenex.mglycemia.core.domain.analytics.DailySummarySchedule
import pl.elbenex.mglycemia.core.domain.analytics.GlucoseForecast
import pl.elbenex.mglycemia.core.simulation.VirtualPumpModel
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs

@RunWith(RobolectricTestRunner::class)
class AlertsTest {

    private val app get() = RuntimeEnvironment.getApplication() as PumpApp
    /**
     * notifications, nm, alarmManager and am are getters, so each use asks the current test's
     * application again; nm and am are the Robolectric shadows that expose posted notifications by
     * id and the scheduled alarms, which can be fired by hand.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val nm get() = shadowOf(notifications)
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)
    private val am get() = shadowOf(alarmManager)

    /**
     * Holds the dashboard launched by launch() so close() can tear it down; it stays null in tests
     * that never launch, and then close() only idles.
     */
    private var launched: ActivityController<PumpDashboardActivity>? = null

    @After
    fun close() {
        // Tears down in lifecycle order and then idles, so work posted while the activity is
        // destroyed finishes before the next test.
        launched?.pause()?.stop()?.destroy()
        Screen.idle()
    }

    /**
     * Sets what the dashboard checks before its main screen: the risk notice is accepted,
     * onboarding is done, notifications are allowed so alerts can post, and "lastCheck" is stamped
     * with the current time. Each settings entry is written as a long into "ui_settings" before
     * the activity is built. Returns the controller only after chartToMs is non-zero, which means
     * the first chart has loaded.
     */
    private fun launch(settings: Map<String, Long> = emptyMap()) = run {
        RiskNotice.accept(app)
        OnboardingPrefs.setDone(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.getSharedPreferences("updates", 0).edit().putLong("lastCheck", System.currentTimeMillis()).commit()
        app.getSharedPreferences("ui_settings", 0).edit().apply { settings.forEach { (k, v) -> putLong(k, v) } }.commit()
        Robolectric.buildActivity(PumpDashboardActivity::class.java).setup()
            .also { launched = it; waitFor("the first chart") { app.controller.state.value.chartToMs != 0L } }
    }

    /**
     * Polls on the real clock with a 20-second deadline, because the readings and the chart
     * refresh finish on work that Screen.idle() drains. A timeout fails through check() with an
     * IllegalStateException that names what was awaited.
     */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Screen.idle()
            Thread.sleep(20)
        }
    }

    /**
     * Matches an alarm by the action of the intent inside its PendingIntent and returns null when
     * none is scheduled. The tests use it both to assert that an alarm is armed and to get an
     * alarm to fire.
     */
    private fun alarm(action: String) = am.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.action == action }

    /** Taps [text] once Compose has drawn it (frames run on the paused main looper's clock). */
    private fun tap(text: String) {
        // idleFor moves the paused main looper's clock forward by 50 ms on each poll, so Compose
        // draws frames before the texts are searched.
        waitFor(text) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)).let { Screen.texts().any { it.contains(text) } } }
        Screen.click(text)
    }

    private fun shown(id: Int): Notification? = nm.getNotification(id)

    /**
     * Null-safe from end to end: a missing notification gives null, so an assertEquals against the
     * expected title fails rather than throwing.
     */
    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /** Waits for the chart refresh that [step] ends with (onCgm's is its last step). */
    private fun refreshed(c: PumpController, step: () -> Unit) {
        // The step must end with a chart refresh. A step that never changes chartToMs makes
        // waitFor time out after 20 seconds.
        val before = c.state.value.chartToMs
        step()
        waitFor("a chart refresh") { c.state.value.chartToMs != before }
    }

    /** One live reading: the virtual pump switched off and on feeds the model's current sample. */
    private fun reading(c: PumpController, t: Thresholds) {
        // The thresholds are set first, so the reading produced by switching the pump back on is
        // classified against them. Waiting for each refresh keeps the off step from overlapping
        // the on step.
        c.setThresholds(t)
        refreshed(c) { c.setVirtualPump(false) }
        refreshed(c) { c.setVirtualPump(true) }
    }

    @Test
    fun glucoseAlarmsFromVirtualPumpReadingsSnoozeAndPollWakeups() {
        // A session that starts later stays at its minute 0, so every reading is the same value.
        val start = System.currentTimeMillis() + 2 * 86_400_000L
        // Starting the session two days ahead pins every reading to its minute-0 value v. Each
        // Thresholds below places v on one bound of a single band.
        val activity = launch(mapOf("virtual_session_start" to start))
        val c = app.controller
        // Builds the model from the session start and its local minute of the day, so v is the
        // value the app's model gives at minute 0.
        val v = VirtualPumpModel(start, Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).let { it.hour * 60 + it.minute })
            .glucoseAt(0)
        // Bounds are inclusive, so with v = 120 these give low 40, high 110 and urgentHigh 120,
        // and the reading counts as urgent high. low and urgentLow likewise put v exactly on the
        // low or the urgent-low bound.
        val urgentHigh = Thresholds(low = 40, high = v - 10, urgentLow = 30, urgentHigh = v)
        val low = Thresholds(low = v, high = v + 50, urgentLow = v - 10, urgentHigh = v + 100)
        val urgentLow = Thresholds(low = v + 10, high = v + 50, urgentLow = v, urgentHigh = v + 100)
        // Every level posts under the same ALERT_NOTIFICATION_ID. A level change therefore
        // replaces the title and the channel of one notification, and the text must carry the
        // reading.
        fun assertAlarm(titleRes: Int, channel: String) {
            val n = shown(AlertManager.ALERT_NOTIFICATION_ID)
            assertEquals(app.getString(titleRes), title(n))
            assertEquals(channel, n!!.channelId)
            assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("$v"))
        }
        // The finally block switches the virtual pump off even when an assertion fails.
        try {
            reading(c, urgentHigh)
            assertAlarm(R.string.alert_title_urgent_high, AlertManager.HIGH_ALERT_CHANNEL_ID)
            // A reading also arms the stale-link check.
            assertNotNull(alarm(PollWakeupReceiver.ACTION_STALE_CHECK))
            reading(c, low)
            assertAlarm(R.string.alert_title_low, AlertManager.LOW_ALERT_CHANNEL_ID)
            reading(c, urgentLow)
            assertAlarm(R.string.alert_title_urgent_low, AlertManager.URGENT_LOW_ALERT_CHANNEL_ID)
            // Silent mode changes only the channel to its silent variant; the title stays the
            // same.
            c.setSilentAlerts(true)
            reading(c, low)
            assertAlarm(R.string.alert_title_low, AlertManager.LOW_ALERT_SILENT_CHANNEL_ID)
            reading(c, urgentHigh)
            assertAlarm(R.string.alert_title_urgent_high, AlertManager.HIGH_ALERT_SILENT_CHANNEL_ID)
            c.setSilentAlerts(false)
            // Puts v inside every bound, which cancels the alert.
            reading(c, Thresholds(low = v - 20, high = v + 20, urgentLow = v - 30, urgentHigh = v + 40))
            assertNull(shown(AlertManager.ALERT_NOTIFICATION_ID))
            reading(c, low)
            assertAlarm(R.string.alert_title_low, AlertManager.LOW_ALERT_CHANNEL_ID)

            // The notification's "Snooze 15 min" action: toast, alarm gone, the next low stays silent.
            val snooze = shown(AlertManager.ALERT_NOTIFICATION_ID)!!.actions[0]
            assertEquals(app.getString(R.string.alert_action_snooze_15m), snooze.title)
            snooze.actionIntent.send()
            Screen.idle()
            assertEquals(app.getString(R.string.alert_snoozed_toast, 15), ShadowToast.getTextOfLatestToast())
            assertNull(shown(AlertManager.ALERT_NOTIFICATION_ID))
            // An urgent low is a level change, and it still does not post while the snooze lasts.
            reading(c, urgentLow)
            assertNull(shown(AlertManager.ALERT_NOTIFICATION_ID))

            // The dashboard coming back arms the poll alarm; firing it reaches wakeAndPoll, which re-arms it.
            activity.pause().stop().start().resume()
            // The non-null assertion fails the test if resuming did not schedule the poll alarm.
            val poll = alarm(PollWakeupReceiver.ACTION_POLL_WAKEUP)!!
            am.fireAlarm(poll)
            waitFor("the poll re-armed") { alarm(PollWakeupReceiver.ACTION_POLL_WAKEUP) != null }
        } finally {
            c.setVirtualPump(false)
        }
    }

    @Test
    fun predictiveLowPostsOnceForAFallingSeries() {
        // The virtual day follows the local clock: put it at 14:15, when the lunch curve falls.
        val utcMinute = (System.currentTimeMillis() / 60_000L % 1440).toInt()
        // Example: with utcMinute 600 (10:00 UTC) the offset is 855 − 600 = 255, so the zone is
        // +04:15. With utcMinute 60, mod gives 795; that is over 720, so it becomes −645 (−10:45),
        // and 60 − 645 wraps to 855, which is 14:15. The shift keeps the offset between −719 and
        // +720 minutes.
        val offset = (14 * 60 + 15 - utcMinute).mod(1440).let { if (it > 720) it - 1440 else it }
        // The previous default zone is restored in finally, so later tests keep the normal zone.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)))
        // The session starts a day earlier, so the current time falls inside it and the model is
        // read at the current minute.
        val start = System.currentTimeMillis() - 86_400_000L
        try {
            launch(mapOf("virtual_session_start" to start))
            val c = app.controller
            val model = VirtualPumpModel(start, Instant.ofEpochMilli(start).atZone(ZoneId.systemDefault()).let { it.hour * 60 + it.minute })
            val v = model.glucoseAt(model.minuteAt(System.currentTimeMillis()))
            // low sits 2 below the current value, so the reading itself raises no glucose alarm,
            // as asserted below.
            val t = Thresholds(low = v - 2, high = v + 100, urgentLow = v - 30, urgentHigh = v + 150)
            reading(c, t)
            val first = shown(AlertManager.PREDICTIVE_LOW_NOTIFICATION_ID)
            assertEquals(app.getString(R.string.alert_predictive_title), title(first))
            reading(c, t)
            reading(c, t)
            // assertSame shows the shadow still holds the first Notification object, so the two
            // later readings did not post it again.
            assertSame(first, shown(AlertManager.PREDICTIVE_LOW_NOTIFICATION_ID))
            assertNull(shown(AlertManager.ALERT_NOTIFICATION_ID))
            c.setVirtualPump(false)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun deliveryBannerOpensSettingsAndDailySummaryAndStaleCheckRunFromTheirAlarms() {
        // Only the start of yesterday's range is used. Readings are placed at whole hours from
        // that start.
        val (from, _) = DailySummarySchedule.yesterdayRangeMs(System.currentTimeMillis())
        val store = ReadingStore(app)
        // The reading at −1 h falls outside yesterday's range. The other three (100, 200 and 60)
        // give a mean of 120 and one in range out of three, 33.3%, which is the text asserted
        // below. With the 300 counted, the mean would be 165.
        listOf(-1 to 300, 1 to 100, 2 to 200, 3 to 60).forEach { (h, mg) ->
            store.insertReading(ReadingRow(from + h * 3_600_000L, mg, "FLAT", null, null, null, null, null, null, null))
        }
        val activity = launch()
        val c = app.controller

        nm.setNotificationsEnabled(false)
        // Pausing and resuming makes the dashboard read the notification state again, so the
        // banner appears.
        activity.pause().resume()
        tap(app.getString(R.string.alarm_delivery_notifications_off))
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity.get()).nextStartedActivity.action)
        nm.setNotificationsEnabled(true)
        // A channel lowered to IMPORTANCE_LOW counts as muted, and the banner names that channel.
        notifications.getNotificationChannel(AlertManager.LOW_ALERT_CHANNEL_ID).importance = NotificationManager.IMPORTANCE_LOW
        activity.pause().resume()
        tap(app.getString(R.string.alarm_delivery_channel_muted, app.getString(R.string.channel_low)))
        val opened = shadowOf(activity.get()).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(AlertManager.LOW_ALERT_CHANNEL_ID, opened.getStringExtra(Settings.EXTRA_CHANNEL_ID))

        // Daily summary: the setting arms its alarm; the alarm posts yesterday's numbers and re-arms.
        c.setDailySummaryEnabled(true)
        am.fireAlarm(alarm(DailySummaryReceiver.ACTION_DAILY_SUMMARY)!!)
        waitFor("the summary") { shown(AlertManager.DAILY_SUMMARY_NOTIFICATION_ID) != null }
        val text = shown(AlertManager.DAILY_SUMMARY_NOTIFICATION_ID)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        assertTrue(text, text.startsWith("Mean 120 mg/dL · In range 33.3%"))
        assertNotNull(alarm(DailySummaryReceiver.ACTION_DAILY_SUMMARY))
        // Switching the setting off removes the daily-summary alarm.
        c.setDailySummaryEnabled(false)
        assertNull(alarm(DailySummaryReceiver.ACTION_DAILY_SUMMARY))

        // The stale check (each reading arms it) finds a companion reading of 40 min ago too old.
        c.setAppRole(PumpController.AppRole.FAMILY_COMPANION)
        val at = System.currentTimeMillis() - 40 * 60_000L
        app.sendBroadcast(
            Intent("pl.elbenex.mglycemia.action.READING_SHARED").setPackage(app.packageName)
                .putExtra("pl.elbenex.mglycemia.extra.GLYCEMIA_MGDL", 120).putExtra("pl.elbenex.mglycemia.extra.AT_MILLIS", at),
        )
        waitFor("the shared reading") { c.state.value.glucoseAt?.toEpochMilli() == at }
        // Schedules the stale check from the current time, and the test then fires it directly.
        PollScheduler.scheduleStaleCheck(app, System.currentTimeMillis())
        am.fireAlarm(alarm(PollWakeupReceiver.ACTION_STALE_CHECK)!!)
        waitFor("the stale alert") { shown(AlertManager.STALE_LINK_NOTIFICATION_ID) != null }
        assertEquals(app.getString(R.string.alert_stale_title), title(shown(AlertManager.STALE_LINK_NOTIFICATION_ID)))
    }

    /**
     * Calls AlertManager directly without an activity, and moves time with ShadowSystemClock so
     * the interval rules run without waiting.
     */
    @Test
    fun alarmRulesClassifyRepeatSnoozeReservoirAndPredictiveThrottle() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val a = AlertManager(app)
        // Sets the repeat interval to 5 minutes, which the after(5) steps below reach exactly.
        a.setRepeatInterval(5)
        val t = Thresholds(low = 70, high = 180, urgentLow = 55, urgentHigh = 250)
        // Returns whatever is shown under the alert id after check(). An identical object means
        // nothing was posted again, and null means the alert was cleared.
        fun post(mg: Int): Notification? = a.check(mg, t).let { shown(AlertManager.ALERT_NOTIFICATION_ID) }
        fun after(minutes: Long) = ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes))

        // Bounds are inclusive and each level change posts at once.
        assertEquals(app.getString(R.string.alert_title_low), title(post(70)))
        // 71 is above the low bound of 70, so the alert is cancelled.
        assertNull(post(71))
        assertEquals(app.getString(R.string.alert_title_urgent_low), title(post(55)))
        // Moving from urgent low back to low is also a level change, so it posts at once.
        assertEquals(app.getString(R.string.alert_title_low), title(post(56)))
        assertEquals(app.getString(R.string.alert_title_high), title(post(180)))
        assertNull(post(179))
        assertEquals(app.getString(R.string.alert_title_urgent_high), title(post(250)))
        assertEquals(app.getString(R.string.alert_title_high), title(post(249)))
        // 40 gets its own emergency title, which is separate from urgent low.
        assertEquals(app.getString(R.string.alert_urgent_low_emergency_title), title(post(40)))

        // The same level repeats only after the repeat interval.
        val low = post(60)
        // 62 is still low and inside the 5-minute interval, so the same notification stays.
        assertSame(low, post(62))
        after(5)
        // After exactly 5 minutes the same level posts again, so the interval boundary counts as
        // elapsed.
        assertNotSame(low, post(62))

        // Snooze: nothing posts, not even a level change, until it ends.
        a.snooze(15)
        assertNull(post(50))
        after(14)
        assertNull(post(50))
        after(1)
        // After 14 and then 1 more minute, the snooze of 15 ends exactly at 15 minutes.
        assertEquals(app.getString(R.string.alert_title_urgent_low), title(post(50)))

        // Reservoir: once per repeat interval while low; back above the level ends the episode.
        fun reservoir(iu: Double) = a.checkReservoir(iu, 20.0).let { shown(AlertManager.RESERVOIR_NOTIFICATION_ID) }
        val r = reservoir(15.0)
        assertEquals(app.getString(R.string.alert_reservoir_title), title(r))
        assertSame(r, reservoir(14.0))
        after(5)
        assertNotSame(r, reservoir(13.0))
        assertNull(reservoir(25.0))
        // 19 posts at once, although only 0 minutes have passed since the last reservoir post,
        // because 25 ended the previous episode.
        assertNotNull(reservoir(19.0))

        // Predictive low: a throttled refusal keeps the alert; it repeats after the interval and
        // clears without a prediction.
        post(100)
        val prediction = GlucoseForecast.LowPrediction(65, 12)
        a.checkPredictiveLow(prediction)
        val p = shown(AlertManager.PREDICTIVE_LOW_NOTIFICATION_ID)
        assertNotNull(p)
        a.checkPredictiveLow(prediction)
        // The second prediction inside the interval is refused, but the earlier notification stays
        // shown.
        assertSame(p, shown(AlertManager.PREDICTIVE_LOW_NOTIFICATION_ID))
        after(5)
        a.checkPredictiveLow(prediction)
        assertNotSame(p, shown(AlertManager.PREDICTIVE_LOW_NOTIFICATION_ID))
        a.checkPredictiveLow(null)
        assertNull(shown(AlertManager.PREDICTIVE_LOW_NOTIFICATION_ID))
    }
}
