/*
 * Turns glucose readings and pump, sensor, link and guardian status into local Android
 * notifications, and creates the channels they post to. Glucose readings go through classify into
 * the shared GlucoseAlarmPolicy under stateLock, which decides snooze and repeat; every other
 * alert kind keeps its own active flag, last-post time and lock, and throttles itself against the
 * shared repeatIntervalMs. Each check method is meant to be called again on every new value. A
 * cleared condition resets its state and cancels its notification, so the next occurrence posts at
 * once. Channels are created in the constructor, before any post can name them.
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import pl.elbenex.mglycemia.core.ble.read.SensorMessageState
import pl.elbenex.mglycemia.core.domain.analytics.DailySummary
import pl.elbenex.mglycemia.core.domain.analytics.GlucoseForecast
import pl.elbenex.mglycemia.core.domain.analytics.PredictiveLowPolicy
import pl.elbenex.mglycemia.core.family.OfflinePolicy

/**
 * Posts glucose, device and status notifications and creates their channels.
 *
 * Snooze and repeat-after-N-min throttling are honoured here so the dashboard /
 * tile / alarm service can be dumb.
 *
 * Zero-network: nothing here posts to the internet.
 */
class AlertManager(private val context: Context) {

    /**
     * Channel IDs are what Android stores per-channel user settings under, and each notification
     * ID is a fixed slot that a later post of the same kind replaces or a cancel removes.
     */
    companion object {
        /**
         * Every ID here must match a channel built in createChannels. Because Android keeps an
         * existing channel's sound and vibration settings, changing those settings below only
         * takes effect under a new ID.
         */
        const val GLUCOSE_ALERT_CHANNEL_ID = "glucose_alerts_v2"
        // Silent variant of glucose_alerts — no sound, no vibration.
        const val GLUCOSE_ALERT_SILENT_CHANNEL_ID = "glucose_alerts_silent_v2"
        const val LOW_ALERT_CHANNEL_ID = "glucose_low_v1"
        const val LOW_ALERT_SILENT_CHANNEL_ID = "glucose_low_silent_v1"
        const val HIGH_ALERT_CHANNEL_ID = "glucose_high_v1"
        const val HIGH_ALERT_SILENT_CHANNEL_ID = "glucose_high_silent_v1"
        const val PREDICTIVE_LOW_CHANNEL_ID = "glucose_predictive_v1"
        const val PREDICTIVE_LOW_SILENT_CHANNEL_ID = "glucose_predictive_silent_v1"
        const val DAILY_SUMMARY_CHANNEL_ID = "daily_summary_v1"
        const val URGENT_LOW_ALERT_CHANNEL_ID = "glucose_urgent_low_v1"
        const val STATUS_CHANNEL_ID = "pump_status"

        /**
         * One ID per alert kind, so different kinds can be shown side by side while a repeat of
         * the same kind replaces its predecessor.
         */
        const val ALERT_NOTIFICATION_ID = 1000
        const val STATUS_NOTIFICATION_ID = 1001
        const val RESERVOIR_NOTIFICATION_ID = 1002
        const val SENSOR_EXPIRY_NOTIFICATION_ID = 1003
        const val STALE_LINK_NOTIFICATION_ID = 1004
        const val SENSOR_CHANGE_NOTIFICATION_ID = 1005
        const val SENSOR_NO_SIGNAL_NOTIFICATION_ID = 1006
        const val SENSOR_CALIBRATION_NOTIFICATION_ID = 1007
        const val THERAPY_STOPPED_NOTIFICATION_ID = 1008
        const val SENSOR_SIGNAL_LOST_NOTIFICATION_ID = 1009
        const val PREDICTIVE_LOW_NOTIFICATION_ID = 1010
        const val DAILY_SUMMARY_NOTIFICATION_ID = 1011
        const val PUMP_BATTERY_NOTIFICATION_ID = 1012
        const val SENSOR_SESSION_END_NOTIFICATION_ID = 1013
        const val HISTORY_STALE_NOTIFICATION_ID = 1014
        const val PATIENT_OFFLINE_NOTIFICATION_ID = 1015

        /**
         * The three IDs checkSensorMessage switches between; it cancels all of them when no
         * message applies and cancels the other two when one is posted.
         */
        private val SENSOR_MESSAGE_NOTIFICATION_IDS = listOf(
            SENSOR_CHANGE_NOTIFICATION_ID,
            SENSOR_NO_SIGNAL_NOTIFICATION_ID,
            SENSOR_CALIBRATION_NOTIFICATION_ID,
        )
        /**
         * 5 × 60,000 = 300,000 ms, used until setRepeatInterval is called.
         */
        private const val DEFAULT_REPEAT_INTERVAL_MS = 5 * 60_000L
    }

    /**
     * Guards policy and lastPredictivePostAt. The device alerts further down use their own locks,
     * so they never wait on glucose evaluation.
     */
    private val stateLock = Any()
    /**
     * Holds the glucose alarm state (current level, snooze, repeat timing); it is only touched
     * while holding stateLock.
     */
    private val policy = GlucoseAlarmPolicy()

    /**
     * Volatile because it is written from settings and read without a lock whenever a channel is
     * chosen.
     */
    @Volatile private var silentAlerts: Boolean = false
    /**
     * Volatile because every throttle below reads it, mostly outside stateLock; only the copy
     * inside policy is updated under the lock.
     */
    @Volatile private var repeatIntervalMs: Long = DEFAULT_REPEAT_INTERVAL_MS

    // Last time a predictive low was posted — used to honour repeatIntervalMs between repeats.
    private var lastPredictivePostAt = 0L

    /**
     * Runs in the constructor so that every channel exists before the first notify call;
     * recreating an existing channel does not reset the user's changes to it.
     */
    init { createChannels() }

    /** Public setter for the user-configured "Repeat alarm" period. */
    fun setRepeatInterval(minutes: Long) {
        // Clamped to 1..60 minutes: 0 becomes 60,000 ms and 90 becomes 3,600,000 ms. The field
        // feeds the device-alert and predictive throttles directly.
        repeatIntervalMs = minutes.coerceIn(1, 60) * 60_000L
        // The glucose policy keeps its own copy, which must be pushed in under the lock to stay in
        // step with the field.
        synchronized(stateLock) { policy.setRepeatIntervalMs(repeatIntervalMs) }
    }

    /**
     * Only affects later posts: the channel is chosen when a notification is built, so alerts
     * already shown keep their channel.
     */
    fun setSilentAlerts(enabled: Boolean) {
        silentAlerts = enabled
    }

    fun snooze(minutes: Long = 15): Long {
        // The policy returns the elapsedRealtime instant the snooze ends, which is what callers
        // get back.
        val until = synchronized(stateLock) {
            policy.snooze(minutes, SystemClock.elapsedRealtime())
        }
        // Only the glucose alert is removed. Predictive lows are not cancelled here, but
        // checkPredictiveLow passes the snooze state to PredictiveLowPolicy.
        notificationManager()?.cancel(ALERT_NOTIFICATION_ID)
        return until
    }

    /**
     * Uses the same monotonic clock as snooze, so wall-clock changes cannot shorten or lengthen a
     * snooze.
     */
    fun isSnoozed(): Boolean = synchronized(stateLock) {
        policy.isSnoozed(SystemClock.elapsedRealtime())
    }

    /**
     * Reports whether alarms can actually reach the user, judged from the app-wide notification
     * switch plus the state of the channels alarms would use right now.
     */
    fun deliveryIssue(): AlarmDelivery.Issue? {
        val notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
        // With silent alerts on, low, high and predictive alerts go to silent channels and only
        // urgent low keeps a sounding channel, so only that channel is worth checking.
        val relevantIds = if (silentAlerts) {
            listOf(URGENT_LOW_ALERT_CHANNEL_ID)
        } else {
            listOf(
                URGENT_LOW_ALERT_CHANNEL_ID,
                LOW_ALERT_CHANNEL_ID,
                GLUCOSE_ALERT_CHANNEL_ID,
                HIGH_ALERT_CHANNEL_ID,
                PREDICTIVE_LOW_CHANNEL_ID,
            )
        }
        // Channels exist only from API 26; before that the list is empty and only the app-wide
        // switch is passed on.
        val channels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = notificationManager()
            // A channel not yet created, or a missing NotificationManager, simply drops out of the
            // list instead of failing.
            relevantIds.mapNotNull { id ->
                nm?.getNotificationChannel(id)?.let { channel ->
                    AlarmDelivery.ChannelState(id, channel.name?.toString().orEmpty(), channel.importance)
                }
            }
        } else {
            emptyList()
        }
        // Importance is passed as the raw NotificationManager constant, so the user's lowering of
        // a channel in system settings is visible to AlarmDelivery.
        return AlarmDelivery.issue(notificationsEnabled, channels)
    }

    /** True when the user has granted Do Not Disturb access. */
    fun isDndAccessGranted(): Boolean {
        // Without a NotificationManager the access is reported as not granted.
        val nm = notificationManager() ?: return false
        return nm.isNotificationPolicyAccessGranted
    }

    private fun toneUri(context: Context, resId: Int): Uri =
        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://${context.packageName}/$resId")

    /**
     * Urgent low always uses its own sounding channel, even with silent alerts on. URGENT_HIGH and
     * HIGH both fall through to the high channels.
     */
    private fun alertChannelId(level: GlucoseAlarmPolicy.Level): String = when {
        level == GlucoseAlarmPolicy.Level.URGENT_LOW -> URGENT_LOW_ALERT_CHANNEL_ID
        level == GlucoseAlarmPolicy.Level.LOW && silentAlerts -> LOW_ALERT_SILENT_CHANNEL_ID
        level == GlucoseAlarmPolicy.Level.LOW -> LOW_ALERT_CHANNEL_ID
        silentAlerts -> HIGH_ALERT_SILENT_CHANNEL_ID
        else -> HIGH_ALERT_CHANNEL_ID
    }

    /**
     * Default channel for device alerts, resolved on each post so that toggling silent mode
     * affects the next alert.
     */
    private fun alertChannelId(): String = if (silentAlerts) GLUCOSE_ALERT_SILENT_CHANNEL_ID else GLUCOSE_ALERT_CHANNEL_ID

    /**
     * Entry point for each glucose reading in mg/dL; the classified level, the policy's verdict
     * and permission together decide whether an alarm is posted, replaced or cancelled.
     */
    fun check(mgDl: Int, thresholds: Thresholds = Thresholds()) {
        // With, say, urgentLow 54 and low 70, a reading of 60 fails the first test and matches the
        // second, giving LOW.
        val level = classify(mgDl, thresholds)
        // Once glucose is out of range, the predictive alert is cleared.
        if (level != GlucoseAlarmPolicy.Level.IN_RANGE) clearPredictive()

        // In range: let the policy update its state and drop any posted alert.
        if (level == GlucoseAlarmPolicy.Level.IN_RANGE) {
            // The policy still sees in-range readings so it can leave its alarm state; its
            // post/no-post answer is not needed here.
            synchronized(stateLock) { policy.evaluate(mgDl, level, SystemClock.elapsedRealtime()) }
            // Returning to range removes any glucose alert still on screen, including an ongoing
            // urgent one.
            notificationManager()?.cancel(ALERT_NOTIFICATION_ID)
            return
        }

        // Honour POST_NOTIFICATIONS denial before consuming the policy state so the
        // alert can fire as soon as permission is granted.
        if (!canPostNotifications()) return

        // The policy alone decides snooze and repeat, so the same out-of-range reading posts only
        // once per repeat interval.
        val shouldPost = synchronized(stateLock) {
            policy.evaluate(mgDl, level, SystemClock.elapsedRealtime())
        }
        // A false answer leaves any alert already shown in place; only returning to range cancels
        // it.
        if (!shouldPost) return
        val nm = notificationManager() ?: return
        // Readings of 40 mg/dL or lower that also classify as urgent low get the dedicated
        // emergency title and body instead of the level texts.
        val emergency = mgDl <= 40 && level == GlucoseAlarmPolicy.Level.URGENT_LOW
        val title = when {
            emergency -> context.getString(R.string.alert_urgent_low_emergency_title)
            else -> titleFor(level)
        }
        val body = when {
            emergency -> context.getString(R.string.alert_urgent_low_emergency_body)
            else -> messageFor(level, mgDl, thresholds)
        }

        // Snooze actions are plain broadcasts to AlertSnoozeReceiver.
        val snooze15 = PendingIntent.getBroadcast(
            context, 1000,
            Intent(context, AlertSnoozeReceiver::class.java).apply {
                // Each of the three actions uses its own request code (1000, 1001, 1002).
                // PendingIntents that differ only in extras would otherwise be treated as one, and
                // FLAG_UPDATE_CURRENT would overwrite the minutes.
                action = AlertSnoozeReceiver.ACTION_SNOOZE_ALERT
                // AlertSnoozeReceiver reads the snooze length from this extra.
                putExtra(AlertSnoozeReceiver.EXTRA_MINUTES, 15L)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Same action and receiver as snooze15; only the request code and the minutes differ.
        val snooze30 = PendingIntent.getBroadcast(
            context, 1001,
            Intent(context, AlertSnoozeReceiver::class.java).apply {
                action = AlertSnoozeReceiver.ACTION_SNOOZE_ALERT
                putExtra(AlertSnoozeReceiver.EXTRA_MINUTES, 30L)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // The carbs action is also a snooze, 25 minutes long, and is marked by the extra below.
        val ateCarbs = PendingIntent.getBroadcast(
            context, 1002,
            Intent(context, AlertSnoozeReceiver::class.java).apply {
                action = AlertSnoozeReceiver.ACTION_SNOOZE_ALERT
                // 25 minutes, a length distinct from both snooze actions.
                putExtra(AlertSnoozeReceiver.EXTRA_MINUTES, 25L)
                // The flag that tells the receiver this snooze came from the carbs button rather
                // than a plain snooze.
                putExtra(AlertSnoozeReceiver.EXTRA_REASON_CARBS, true)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Urgent low alerts are ongoing, stay up when tapped, use maximum priority, open full
        // screen and offer no 30-minute snooze. Other levels auto-cancel and show all three
        // actions.
        val isUrgent = level == GlucoseAlarmPolicy.Level.URGENT_LOW

        // The channel decides sound and vibration on API 26+. The priority set below only governs
        // older releases.
        val notification = NotificationCompat.Builder(context, alertChannelId(level))
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(if (isUrgent) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(!isUrgent)
            .setOngoing(isUrgent)
            .setContentIntent(openAppIntent())
            .addAction(R.drawable.ic_launcher_foreground, context.getString(R.string.alert_action_snooze_15m), snooze15)
            .also { if (!isUrgent) it.addAction(R.drawable.ic_launcher_foreground, context.getString(R.string.alert_action_snooze_30m), snooze30) }
            .addAction(R.drawable.ic_launcher_foreground, context.getString(R.string.alert_action_ate_carbs), ateCarbs)
            .setWhen(System.currentTimeMillis())
            .setShowWhen(true)
            .also { builder -> if (isUrgent) builder.setFullScreenIntent(openAppIntent(), true) }
            .build()

        // Cancel first so the alert is posted anew instead of updating the old one.
        nm.cancel(ALERT_NOTIFICATION_ID)
        // The fixed ID means at most one glucose alert exists at a time; a new level replaces the
        // previous one.
        nm.notify(ALERT_NOTIFICATION_ID, notification)
    }

    /**
     * True while a reservoir alert episode is in progress; false means the next alarm-worthy
     * reading posts immediately.
     */
    private var reservoirActive = false
    /**
     * elapsedRealtime of the last reservoir post. It is only compared while reservoirActive is
     * true.
     */
    private var lastReservoirAlertAt = 0L
    /**
     * Makes the check-and-set of the two fields above atomic, so concurrent callers cannot both
     * post.
     */
    private val reservoirLock = Any()

    /**
     * Reservoir low: throttled by [repeatIntervalMs] while the alarm condition
     * holds. Zero-network.
     */
    fun checkReservoir(remainingIu: Double?, thresholdIu: Double = ReservoirSensorAlarms.DEFAULT_RESERVOIR_THRESHOLD_IU) {
        // The threshold is coerced before use, and the coerced value is also what the body text
        // shows.
        val threshold = ReservoirSensorAlarms.coerceReservoirThreshold(thresholdIu)
        // A null remaining amount goes to ReservoirSensorAlarms like any other value; when no
        // alarm is due, the episode ends and the notification is cancelled.
        if (!ReservoirSensorAlarms.shouldAlarmReservoir(remainingIu, threshold)) {
            // Resetting both fields lets a new low reservoir alert at once instead of waiting out
            // the old interval.
            synchronized(reservoirLock) {
                reservoirActive = false
                lastReservoirAlertAt = 0L
            }
            notificationManager()?.cancel(RESERVOIR_NOTIFICATION_ID)
            return
        }
        // Checked before taking a throttle slot, so a denied permission does not consume one and
        // the alert can post once permission is granted.
        if (!canPostNotifications()) return
        // Throttling uses the monotonic clock, which is unaffected by wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        synchronized(reservoirLock) {
            // With the default interval of 300,000 ms, a call 120,000 ms after the last post
            // returns here; at 300,000 ms or later it posts again.
            if (reservoirActive && (now - lastReservoirAlertAt) < repeatIntervalMs) return
            reservoirActive = true
            lastReservoirAlertAt = now
        }
        // remainingIu is passed as-is to the format string, next to the coerced threshold.
        val body = context.getString(R.string.alert_reservoir_body, remainingIu, threshold)
        val title = context.getString(R.string.alert_reservoir_title)
        postDeviceAlert(RESERVOIR_NOTIFICATION_ID, title, body)
    }

    /**
     * Shared by checkSensorExpiry and checkSensorChangeRequested, so the two warnings throttle
     * against each other.
     */
    private var sensorExpiryActive = false
    private var lastSensorExpiryAlertAt = 0L
    private val sensorExpiryLock = Any()

    /**
     * Sensor expiry / near end of life, based on [ageHours], [maxAgeHours] and
     * [warnBeforeHours]. Zero-network.
     */
    fun checkSensorExpiry(
        ageHours: Double?,
        maxAgeHours: Double = ReservoirSensorAlarms.DEFAULT_SENSOR_MAX_AGE_HOURS,
        warnBeforeHours: Double = ReservoirSensorAlarms.DEFAULT_SENSOR_WARN_BEFORE_HOURS,
    ) {
        // Only the maximum age is coerced; warnBeforeHours goes to the expiry rule unchanged.
        val maxAge = ReservoirSensorAlarms.coerceSensorMaxAgeHours(maxAgeHours)
        // Decides whether the sensor is close enough to its end of life; when not, this also
        // clears any change-request warning, because both use the same ID and state.
        if (!ReservoirSensorAlarms.shouldWarnSensorExpiry(ageHours, maxAge, warnBeforeHours)) {
            synchronized(sensorExpiryLock) {
                sensorExpiryActive = false
                lastSensorExpiryAlertAt = 0L
            }
            notificationManager()?.cancel(SENSOR_EXPIRY_NOTIFICATION_ID)
            return
        }
        // Same ordering as the reservoir check: permission first, throttle slot second.
        if (!canPostNotifications()) return
        val now = SystemClock.elapsedRealtime()
        synchronized(sensorExpiryLock) {
            if (sensorExpiryActive && (now - lastSensorExpiryAlertAt) < repeatIntervalMs) return
            sensorExpiryActive = true
            lastSensorExpiryAlertAt = now
        }
        // A null age only reaches here if the expiry rule allowed it; it is then shown as 0.
        val age = ageHours ?: 0.0
        // With maxAge 168 and age 130, hoursLeft is 38. An age past the maximum shows 0 rather
        // than a negative number.
        val hoursLeft = (maxAge - age).coerceAtLeast(0.0)
        val body = context.getString(
            R.string.alert_sensor_expiry_body,
            age, maxAge, hoursLeft,
        )
        val title = context.getString(R.string.alert_sensor_expiry_title)
        postDeviceAlert(SENSOR_EXPIRY_NOTIFICATION_ID, title, body)
    }

    /**
     * Warns when a sensor change is requested; shares throttling state and the
     * notification with [checkSensorExpiry].
     */
    fun checkSensorChangeRequested(requested: Boolean) {
        // A false request leaves the shared state and notification alone; only checkSensorExpiry
        // clears them.
        if (!requested) return
        if (!canPostNotifications()) return
        val now = SystemClock.elapsedRealtime()
        // An expiry warning posted within the interval suppresses this warning, and the other way
        // round.
        synchronized(sensorExpiryLock) {
            if (sensorExpiryActive && (now - lastSensorExpiryAlertAt) < repeatIntervalMs) return
            sensorExpiryActive = true
            lastSensorExpiryAlertAt = now
        }
        val title = context.getString(R.string.alert_sensor_change_title)
        val body = context.getString(R.string.alert_sensor_change_body)
        // Posts under the expiry ID, so a change request replaces an expiry warning on screen.
        postDeviceAlert(SENSOR_EXPIRY_NOTIFICATION_ID, title, body)
    }

    /**
     * Stale-link episode state, following the same reset-on-clear and throttle pattern as the
     * reservoir alert.
     */
    private var staleLinkActive = false
    private var lastStaleLinkAlertAt = 0L
    private val staleLinkLock = Any()

    /**
     * Stale link: warns when no packet has arrived within [timeoutMin]. Zero-network.
     */
    fun checkStaleLink(lastPacketMs: Long?, nowMs: Long = System.currentTimeMillis(), timeoutMin: Long = ReservoirSensorAlarms.DEFAULT_STALE_LINK_TIMEOUT_MIN) {
        // The timeout is coerced once and reused for both the decision and the minutes shown.
        val timeout = ReservoirSensorAlarms.coerceStaleLinkTimeout(timeoutMin)
        // Packet age is judged on the wall clock (lastPacketMs against nowMs); the repeat throttle
        // below uses elapsedRealtime.
        if (!ReservoirSensorAlarms.shouldAlarmStaleLink(lastPacketMs, nowMs, timeout)) {
            synchronized(staleLinkLock) {
                staleLinkActive = false
                lastStaleLinkAlertAt = 0L
            }
            notificationManager()?.cancel(STALE_LINK_NOTIFICATION_ID)
            return
        }
        if (!canPostNotifications()) return
        // Monotonic time for throttling, separate from the wall-clock nowMs used to judge
        // staleness.
        val now = SystemClock.elapsedRealtime()
        synchronized(staleLinkLock) {
            if (staleLinkActive && (now - lastStaleLinkAlertAt) < repeatIntervalMs) return
            staleLinkActive = true
            lastStaleLinkAlertAt = now
        }
        // The minutes shown are the coerced timeout, not the packet's actual age.
        val body = context.getString(R.string.alert_stale_body, timeout.toInt())
        val title = context.getString(R.string.alert_stale_title)
        postDeviceAlert(STALE_LINK_NOTIFICATION_ID, title, body)
    }

    /** Pump reports therapy stopped. */
    private var therapyStoppedActive = false
    /**
     * Therapy-stopped episode state; reset when the pump no longer reports a stop.
     */
    private var lastTherapyStoppedAlertAt = 0L
    private val therapyStoppedLock = Any()

    /**
     * Called with the pump's stopped flag on each update; it posts at most once per repeat
     * interval while the flag stays true.
     */
    fun checkTherapyStopped(stopped: Boolean) {
        if (!stopped) {
            synchronized(therapyStoppedLock) {
                therapyStoppedActive = false
                lastTherapyStoppedAlertAt = 0L
            }
            notificationManager()?.cancel(THERAPY_STOPPED_NOTIFICATION_ID)
            return
        }
        // Permission is checked before the throttle state so a denied permission does not consume
        // a slot.
        if (!canPostNotifications()) return
        val now = SystemClock.elapsedRealtime()
        // Same check-and-set as the other device alerts.
        synchronized(therapyStoppedLock) {
            if (therapyStoppedActive && (now - lastTherapyStoppedAlertAt) < repeatIntervalMs) return
            therapyStoppedActive = true
            lastTherapyStoppedAlertAt = now
        }
        val title = context.getString(R.string.alert_pump_stopped_title)
        val body = context.getString(R.string.alert_pump_stopped_body)
        postDeviceAlert(THERAPY_STOPPED_NOTIFICATION_ID, title, body)
    }

    /** Sensor signal lost. */
    private var sensorSignalLostActive = false
    /**
     * Signal-lost episode state, handled exactly like therapy stopped.
     */
    private var lastSensorSignalLostAlertAt = 0L
    private val sensorSignalLostLock = Any()

    /**
     * Posts while the lost flag is true, throttled by repeatIntervalMs; a false flag resets the
     * state and cancels the notification.
     */
    fun checkSensorSignalLost(lost: Boolean) {
        if (!lost) {
            synchronized(sensorSignalLostLock) {
                sensorSignalLostActive = false
                lastSensorSignalLostAlertAt = 0L
            }
            notificationManager()?.cancel(SENSOR_SIGNAL_LOST_NOTIFICATION_ID)
            return
        }
        if (!canPostNotifications()) return
        val now = SystemClock.elapsedRealtime()
        synchronized(sensorSignalLostLock) {
            if (sensorSignalLostActive && (now - lastSensorSignalLostAlertAt) < repeatIntervalMs) return
            sensorSignalLostActive = true
            lastSensorSignalLostAlertAt = now
        }
        val title = context.getString(R.string.alert_sensor_signal_lost_title)
        val body = context.getString(R.string.alert_sensor_signal_lost_body)
        postDeviceAlert(SENSOR_SIGNAL_LOST_NOTIFICATION_ID, title, body)
    }

    /** Sensor status message alerts; one notification id per message kind. */
    private var sensorMessageAlertId: Int? = null
    /**
     * Time of the last post for the kind in sensorMessageAlertId, where null means no sensor
     * message is active.
     */
    private var lastSensorMessageAlertAt = 0L
    private val sensorMessageLock = Any()

    /**
     * Shows at most one sensor message notification, choosing its ID by message kind.
     */
    fun checkSensorMessage(message: SensorMessageState) {
        // Any state without a mapped ID counts as "no message", ending the episode.
        val id = sensorMessageAlertId(message) ?: run {
            synchronized(sensorMessageLock) {
                sensorMessageAlertId = null
                lastSensorMessageAlertAt = 0L
            }
            // All three kinds are cancelled, because the state no longer says which one was
            // showing.
            SENSOR_MESSAGE_NOTIFICATION_IDS.forEach { notificationManager()?.cancel(it) }
            return
        }
        if (!canPostNotifications()) return
        val now = SystemClock.elapsedRealtime()
        // Throttling only applies to a repeat of the same kind, since the stored ID is compared as
        // well as the time.
        synchronized(sensorMessageLock) {
            // CHANGE_SENSOR followed by NO_SENSOR_SIGNAL a minute later has different IDs, so the
            // second posts at once.
            if (sensorMessageAlertId == id &&
                (now - lastSensorMessageAlertAt) < repeatIntervalMs
            ) return
            sensorMessageAlertId = id
            lastSensorMessageAlertAt = now
        }
        // Removes the other kinds so only the current message stays on screen.
        SENSOR_MESSAGE_NOTIFICATION_IDS
            .filter { it != id }
            .forEach { notificationManager()?.cancel(it) }
        val title = context.getString(sensorMessageTitleRes(message))
        val body = context.getString(sensorMessageBodyRes(message))
        postDeviceAlert(id, title, body)
    }

    /**
     * Only these three states produce a notification; everything else maps to null.
     */
    private fun sensorMessageAlertId(message: SensorMessageState): Int? = when (message) {
        SensorMessageState.CHANGE_SENSOR -> SENSOR_CHANGE_NOTIFICATION_ID
        SensorMessageState.NO_SENSOR_SIGNAL -> SENSOR_NO_SIGNAL_NOTIFICATION_ID
        SensorMessageState.CALIBRATION_REQUIRED -> SENSOR_CALIBRATION_NOTIFICATION_ID
        else -> null
    }

    /**
     * The unknown fallback here and in sensorMessageBodyRes is never reached from
     * checkSensorMessage, which returns first for unmapped states.
     */
    private fun sensorMessageTitleRes(message: SensorMessageState): Int = when (message) {
        SensorMessageState.CHANGE_SENSOR -> R.string.sensor_msg_change_sensor
        SensorMessageState.NO_SENSOR_SIGNAL -> R.string.sensor_msg_no_signal
        SensorMessageState.CALIBRATION_REQUIRED -> R.string.sensor_msg_calibration_required
        else -> R.string.sensor_msg_unknown
    }

    private fun sensorMessageBodyRes(message: SensorMessageState): Int = when (message) {
        SensorMessageState.CHANGE_SENSOR -> R.string.sensor_alert_change
        SensorMessageState.NO_SENSOR_SIGNAL -> R.string.sensor_alert_no_signal
        SensorMessageState.CALIBRATION_REQUIRED -> R.string.sensor_alert_calibration
        else -> R.string.sensor_msg_unknown
    }

    // ── Predictive low alert ──────────────────────────────────────────────────

    /**
     * Posts a predictive-low notification when [PredictiveLowPolicy] allows it, given
     * whether a threshold alarm is active, snooze state and the time since the last post.
     * Zero-network, fully local.
     */
    fun checkPredictiveLow(prediction: GlucoseForecast.LowPrediction?) {
        // Read once so the policy decision and the stored post time use the same instant.
        val now = SystemClock.elapsedRealtime()
        val shouldPost = synchronized(stateLock) {
            // 0 stands for "never posted since the last clear", and is passed to the policy as
            // null rather than as a huge gap.
            val since = if (lastPredictivePostAt == 0L) null else now - lastPredictivePostAt
            // An out-of-range level in the glucose policy counts as an active threshold alarm;
            // that and snooze are read under the same lock as the post time.
            PredictiveLowPolicy.shouldPost(
                prediction,
                policy.currentLevel() != GlucoseAlarmPolicy.Level.IN_RANGE,
                policy.isSnoozed(now),
                since,
                repeatIntervalMs,
            )
        }
        // A refusal other than the repeat throttle clears any predictive notification shown and
        // resets the timer, so the next allowed prediction posts immediately.
        if (!shouldPost) { if (prediction == null || isSnoozed() || lastPredictivePostAt == 0L) clearPredictive(); return }
        // Permission is checked before recording the post time, so a denial does not start the
        // repeat interval.
        if (!canPostNotifications()) return
        // Stored before the null check below, under the same lock as the read above.
        synchronized(stateLock) { lastPredictivePostAt = now }
        prediction ?: return
        // The body shows the predicted value and the minutes until the threshold is reached.
        val body = context.getString(R.string.alert_predictive_body, prediction.predictedMgDl, prediction.minutesToThreshold)
        val title = context.getString(R.string.alert_predictive_title)
        // Unlike other device alerts, predictive lows have their own sounding and silent channels,
        // chosen here by silentAlerts.
        postDeviceAlert(
            PREDICTIVE_LOW_NOTIFICATION_ID,
            title,
            body,
            if (silentAlerts) PREDICTIVE_LOW_SILENT_CHANNEL_ID else PREDICTIVE_LOW_CHANNEL_ID,
        )
    }

    /**
     * Called by check() whenever glucose is out of range, and after a refusal; it ends the
     * predictive episode.
     */
    fun clearPredictive() {
        // Resetting to 0 makes the next predictive post count as the first.
        synchronized(stateLock) { lastPredictivePostAt = 0L }
        notificationManager()?.cancel(PREDICTIVE_LOW_NOTIFICATION_ID)
    }

    // ── Pump battery low alert ────────────────────────────────────────────────

    private var pumpBatteryActive = false
    /**
     * Pump-battery episode state, reset when the battery is no longer low.
     */
    private var lastPumpBatteryAlertAt = 0L
    private val pumpBatteryLock = Any()

    /**
     * Posts a low-pump-battery alert for [percent] against [thresholdPercent].
     * Throttled with [repeatIntervalMs]. Zero-network.
     */
    fun checkPumpBattery(percent: Int?, thresholdPercent: Int = ReservoirSensorAlarms.DEFAULT_PUMP_BATTERY_THRESHOLD_PERCENT) {
        // Coerced threshold, used both for the decision and in the body text.
        val threshold = ReservoirSensorAlarms.coercePumpBatteryThreshold(thresholdPercent)
        // A null percentage is handed to the rule unchanged; when no alarm is due, the state is
        // reset and the notification cancelled.
        if (!ReservoirSensorAlarms.shouldAlarmPumpBattery(percent, threshold)) {
            synchronized(pumpBatteryLock) { pumpBatteryActive = false; lastPumpBatteryAlertAt = 0L }
            notificationManager()?.cancel(PUMP_BATTERY_NOTIFICATION_ID)
            return
        }
        if (!canPostNotifications()) return
        val now = SystemClock.elapsedRealtime()
        synchronized(pumpBatteryLock) {
            if (pumpBatteryActive && (now - lastPumpBatteryAlertAt) < repeatIntervalMs) return
            pumpBatteryActive = true
            lastPumpBatteryAlertAt = now
        }
        // The raw percent and the coerced threshold fill the body's format arguments.
        val body = context.getString(R.string.alert_pump_battery_body, percent, threshold)
        val title = context.getString(R.string.alert_pump_battery_title)
        postDeviceAlert(PUMP_BATTERY_NOTIFICATION_ID, title, body)
    }

    // ── Sensor session-end warning ────────────────────────────────────────────

    private var sensorSessionEndActive = false

    // ── History stale warning ─────────────────────────────────────────────────

    private var historyStaleActive = false
    /**
     * Only meaningful while historyStaleActive is true; the clear path leaves it as is, because an
     * inactive flag already allows an immediate post.
     */
    private var lastHistoryStaleAlertAt = 0L
    private val historyStaleLock = Any()

    /**
     * Guardian mode: posts when the patient's status is neither online nor unknown.
     * The age shown is taken from [lastReadingMs] when known, else [warningMinutes].
     * Zero-network.
     */
    fun checkPatientOffline(
        status: OfflinePolicy.Status,
        lastReadingMs: Long?,
        warningMinutes: Long,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // ONLINE and UNKNOWN both count as fine. Any other status starts or continues an offline
        // episode.
        if (status == OfflinePolicy.Status.ONLINE || status == OfflinePolicy.Status.UNKNOWN) {
            synchronized(patientOfflineLock) {
                patientOfflineActive = false
            }
            notificationManager()?.cancel(PATIENT_OFFLINE_NOTIFICATION_ID)
            return
        }
        if (!canPostNotifications()) return
        // Without a last reading time, the configured warning minutes are shown instead.
        var minAgo = warningMinutes
        if (lastReadingMs != null) {
            // 450,000 ms since the last reading gives 7 minutes, since integer division drops the
            // remainder. A reading time in the future gives 0, not a negative age.
            minAgo = ((nowMs - lastReadingMs) / 60_000L).coerceAtLeast(0L)
        }
        val now = SystemClock.elapsedRealtime()
        // Throttled like the other device alerts. Clearing leaves the last-post time alone, but an
        // inactive flag lets the next post through at once.
        synchronized(patientOfflineLock) {
            if (patientOfflineActive && (now - lastPatientOfflineAlertAt) < repeatIntervalMs) return
            patientOfflineActive = true
            lastPatientOfflineAlertAt = now
        }
        // The minute count and a formatted data age fill the body's two format arguments.
        val body = context.getString(
            R.string.guardian_offline_body,
            minAgo.toInt(),
            formatDataAge(context, minAgo),
        )
        val title = context.getString(R.string.guardian_offline_title)
        postDeviceAlert(PATIENT_OFFLINE_NOTIFICATION_ID, title, body)
    }

    /**
     * Declared after checkPatientOffline but initialised with the instance, so it exists before
     * any call.
     */
    private val patientOfflineLock = Any()
    private var patientOfflineActive = false
    private var lastPatientOfflineAlertAt = 0L

    /**
     * Posts a warning while [warning] is set, throttled with [repeatIntervalMs]. Zero-network.
     */
    fun checkHistoryStale(warning: Boolean) {
        // Called with the warning flag each time; a cleared flag ends the episode and cancels the
        // notification.
        if (!warning) {
            // Only the flag is reset here; that alone is enough for the next warning to post
            // immediately.
            synchronized(historyStaleLock) { historyStaleActive = false }
            notificationManager()?.cancel(HISTORY_STALE_NOTIFICATION_ID)
            return
        }
        if (!canPostNotifications()) return
        val now = SystemClock.elapsedRealtime()
        synchronized(historyStaleLock) {
            if (historyStaleActive && (now - lastHistoryStaleAlertAt) < repeatIntervalMs) return
            historyStaleActive = true
            lastHistoryStaleAlertAt = now
        }
        val title = context.getString(R.string.alert_history_stale_title)
        val body = context.getString(R.string.alert_history_stale_body)
        postDeviceAlert(HISTORY_STALE_NOTIFICATION_ID, title, body)
    }

    /**
     * Posts the sensor session-end warning once while [warning] stays set
     * (cancelled when it clears). Zero-network.
     */
    fun checkSensorSessionEnd(warning: Boolean, ageDays: Int?, sessionDays: Int) {
        // Cleared warnings reset the one-shot flag, so a later warning posts again.
        if (!warning) {
            synchronized(sensorSessionEndLock) { sensorSessionEndActive = false }
            notificationManager()?.cancel(SENSOR_SESSION_END_NOTIFICATION_ID)
            return
        }
        if (!canPostNotifications()) return
        // No time-based repeat: while the warning stays set, only the first call posts.
        synchronized(sensorSessionEndLock) {
            // A second call during the same warning returns here, however long ago the first post
            // was.
            if (sensorSessionEndActive) return
            sensorSessionEndActive = true
        }
        // An unknown age is shown as 0 days next to the session length.
        val body = context.getString(
            R.string.alert_sensor_session_end_body,
            ageDays ?: 0, sessionDays,
        )
        val title = context.getString(R.string.alert_sensor_session_end_title)
        postDeviceAlert(SENSOR_SESSION_END_NOTIFICATION_ID, title, body)
    }

    /**
     * Like patientOfflineLock, declared after its user but created with the instance.
     */
    private val sensorSessionEndLock = Any()

    // ── Daily summary ─────────────────────────────────────────────────────────

    /** Posts a static daily summary notification. */
    fun postDailySummary(summary: DailySummary.Summary) {
        // Posts on its own channel with private lock-screen visibility and reminder category, so
        // it is kept apart from alarms.
        val nm = notificationManager() ?: return
        // The summary fields fill the format arguments in this order: mean, time in range, min,
        // max, below-low and above-high percentages; the mean is converted with toInt first.
        val line = context.getString(
            R.string.summary_body,
            summary.meanMgDl.toInt(),
            summary.tirPercent,
            summary.minMgDl,
            summary.maxMgDl,
            summary.belowLowPercent,
            summary.aboveHighPercent,
        )
        // Cancelling first makes each day's summary a new post instead of an update to
        // yesterday's.
        nm.cancel(DAILY_SUMMARY_NOTIFICATION_ID)
        nm.notify(
            DAILY_SUMMARY_NOTIFICATION_ID,
            NotificationCompat.Builder(context, DAILY_SUMMARY_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(context.getString(R.string.summary_title))
                .setContentText(line)
                .setStyle(NotificationCompat.BigTextStyle().bigText(line))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(openAppIntent())
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .build(),
        )
    }

    /**
     * Removes the summary without touching any other notification.
     */
    fun cancelDailySummary() {
        notificationManager()?.cancel(DAILY_SUMMARY_NOTIFICATION_ID)
    }

    // ── Shared device-alert notification builder ───────────────────────────────

    private fun postDeviceAlert(
        notificationId: Int,
        title: String,
        body: String,
        channelId: String = alertChannelId(),
    ) {
        // Shared by all device alerts. A missing NotificationManager makes the post a silent
        // no-op, while the caller's throttle state has already been updated.
        val nm = notificationManager() ?: return
        // Cancel then notify shows a fresh notification under the same ID rather than a quiet
        // update of the old one.
        nm.cancel(notificationId)
        nm.notify(
            notificationId,
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(openAppIntent())
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .build(),
        )
    }

    /**
     * Posts or updates the silent status notification.
     * [ongoing] keeps it pinned and marks it as a service notification.
     */
    fun postStatus(text: String, ongoing: Boolean = true) {
        // Unlike device alerts there is no cancel first, so repeated calls update the same
        // notification in place.
        val nm = notificationManager() ?: return
        // Low priority, setSilent and setOnlyAlertOnce keep status updates from making sound or
        // popping up.
        nm.notify(
            STATUS_NOTIFICATION_ID,
            NotificationCompat.Builder(context, STATUS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setOngoing(ongoing)
                .setShowWhen(false)
                .apply { if (ongoing) setCategory(NotificationCompat.CATEGORY_SERVICE) }
                .setContentIntent(openAppIntent())
                .build(),
        )
    }

    /**
     * Removes only the status notification; alerts stay.
     */
    fun cancelStatus() {
        notificationManager()?.cancel(STATUS_NOTIFICATION_ID)
    }

    /**
     * Every notification opens the dashboard through this one PendingIntent. Request code 0 and
     * the same intent mean each call returns the same token.
     */
    private fun openAppIntent(): PendingIntent {
        val intent = Intent(context, PumpDashboardActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing dashboard to the front instead of
            // stacking another instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_IMMUTABLE is mandatory from API 31; FLAG_UPDATE_CURRENT refreshes the stored intent
        // if it changes.
        return PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Lows are tested before highs, so if thresholds were set to overlap, the low levels win.
     */
    private fun classify(mg: Int, t: Thresholds): GlucoseAlarmPolicy.Level = when {
        // Bounds are inclusive: a reading equal to urgentLow is urgent low, and one equal to high
        // is already HIGH.
        mg <= t.urgentLow -> GlucoseAlarmPolicy.Level.URGENT_LOW
        mg <= t.low -> GlucoseAlarmPolicy.Level.LOW
        // URGENT_HIGH is checked before HIGH, so with high 180 and urgentHigh 250 a reading of 260
        // becomes URGENT_HIGH.
        mg >= t.urgentHigh -> GlucoseAlarmPolicy.Level.URGENT_HIGH
        mg >= t.high -> GlucoseAlarmPolicy.Level.HIGH
        else -> GlucoseAlarmPolicy.Level.IN_RANGE
    }

    /**
     * Titles per level; the emergency case in check() bypasses this.
     */
    private fun titleFor(level: GlucoseAlarmPolicy.Level): String = when (level) {
        GlucoseAlarmPolicy.Level.URGENT_LOW -> context.getString(R.string.alert_title_urgent_low)
        GlucoseAlarmPolicy.Level.LOW -> context.getString(R.string.alert_title_low)
        GlucoseAlarmPolicy.Level.URGENT_HIGH -> context.getString(R.string.alert_title_urgent_high)
        GlucoseAlarmPolicy.Level.HIGH -> context.getString(R.string.alert_title_high)
        // check() returns before building a notification when in range, so this empty text is
        // never shown.
        GlucoseAlarmPolicy.Level.IN_RANGE -> ""
    }

    /**
     * Each body shows the reading together with the threshold it crossed.
     */
    private fun messageFor(level: GlucoseAlarmPolicy.Level, mg: Int, t: Thresholds): String = when (level) {
        GlucoseAlarmPolicy.Level.URGENT_LOW ->
            context.getString(R.string.alert_body_urgent_low, mg, t.urgentLow)
        GlucoseAlarmPolicy.Level.LOW ->
            context.getString(R.string.alert_body_low, mg, t.low)
        GlucoseAlarmPolicy.Level.URGENT_HIGH ->
            context.getString(R.string.alert_body_urgent_high, mg, t.urgentHigh)
        GlucoseAlarmPolicy.Level.HIGH ->
            context.getString(R.string.alert_body_high, mg, t.high)
        GlucoseAlarmPolicy.Level.IN_RANGE ->
            ""
    }

    /**
     * Every alert path except the daily summary consults this before posting or changing throttle
     * state.
     */
    private fun canPostNotifications(): Boolean {
        // Before API 33 the notification permission does not exist as a runtime grant, so posting
        // is always allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Every caller treats a null manager as "do nothing".
     */
    private fun notificationManager(): NotificationManager? =
        context.getSystemService(NotificationManager::class.java)

    /**
     * Before API 26 there are no channels; on older releases each notification's own priority
     * applies instead.
     */
    private fun createChannels() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        notificationManager()?.apply {
            // Same android.resource URI form as toneUri, built inline for the general alert tone.
            val toneUri = Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://${context.packageName}/${R.raw.tone_glucose_alert}"
            )
            // USAGE_ALARM routes channel sounds through the alarm stream, so the media or ringer
            // volume does not govern them.
            val toneAttrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // The sounding channel for generic device alerts, used by postDeviceAlert when silent
            // alerts are off.
            createNotificationChannel(NotificationChannel(
                GLUCOSE_ALERT_CHANNEL_ID,
                context.getString(R.string.channel_device_alerts),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.channel_device_alerts_desc)
                setSound(toneUri, toneAttrs)
                enableVibration(true)
                // Android vibration patterns start with a delay and then alternate on and off
                // durations in milliseconds: here no delay, 500 on, 300 off, 500 on.
                vibrationPattern = longArrayOf(0, 500, 300, 500)
                enableLights(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
            createNotificationChannel(NotificationChannel(
                GLUCOSE_ALERT_SILENT_CHANNEL_ID,
                context.getString(R.string.channel_device_alerts_silent),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.channel_device_alerts_silent_desc)
                // The silent variants keep high importance, so they still pop up while making no
                // sound or vibration.
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
            createNotificationChannel(NotificationChannel(
                PREDICTIVE_LOW_CHANNEL_ID,
                context.getString(R.string.channel_predictive),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.channel_predictive_desc)
                // Predictive lows reuse the low tone with a shorter vibration pattern than the low
                // channel.
                setSound(toneUri(context, R.raw.tone_glucose_low), toneAttrs)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 400, 250, 400)
                enableLights(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
            createNotificationChannel(NotificationChannel(
                PREDICTIVE_LOW_SILENT_CHANNEL_ID,
                context.getString(R.string.channel_predictive_silent),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
            createNotificationChannel(NotificationChannel(
                DAILY_SUMMARY_CHANNEL_ID,
                context.getString(R.string.channel_daily_summary),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = context.getString(R.string.channel_daily_summary_desc)
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            })
            // Urgent low is the only channel without a silent twin; alertChannelId always routes
            // urgent lows here.
            createNotificationChannel(NotificationChannel(
                URGENT_LOW_ALERT_CHANNEL_ID,
                context.getString(R.string.channel_urgent_low),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.channel_urgent_low_desc)
                setSound(toneUri(context, R.raw.tone_glucose_low), toneAttrs)
                enableVibration(true)
                // Three 800 ms pulses separated by 200 ms pauses, the longest pattern of all
                // channels.
                vibrationPattern = longArrayOf(0, 800, 200, 800, 200, 800)
                enableLights(true)
                // Only this channel asks to bypass Do Not Disturb; isDndAccessGranted reports the
                // related user grant.
                setBypassDnd(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
            createNotificationChannel(NotificationChannel(
                LOW_ALERT_CHANNEL_ID,
                context.getString(R.string.channel_low),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.channel_low_desc)
                setSound(toneUri(context, R.raw.tone_glucose_low), toneAttrs)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 700, 250, 700)
                enableLights(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
            createNotificationChannel(NotificationChannel(
                HIGH_ALERT_CHANNEL_ID,
                context.getString(R.string.channel_high),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.channel_high_desc)
                setSound(toneUri(context, R.raw.tone_glucose_high), toneAttrs)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 400, 200, 400)
                enableLights(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
            createNotificationChannel(NotificationChannel(
                LOW_ALERT_SILENT_CHANNEL_ID,
                context.getString(R.string.channel_low_silent),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
            createNotificationChannel(NotificationChannel(
                HIGH_ALERT_SILENT_CHANNEL_ID,
                context.getString(R.string.channel_high_silent),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })
            // Low importance keeps the status notification out of the status-bar alerts;
            // postStatus also marks it silent.
            createNotificationChannel(NotificationChannel(
                STATUS_CHANNEL_ID,
                context.getString(R.string.notif_channel_status),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = context.getString(R.string.channel_status_desc)
                setSound(null, null)
                enableVibration(false)
                setShowBadge(false)
            })
        }
    } else Unit
}
