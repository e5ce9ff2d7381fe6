/*
 * Keeps the app alive as a foreground service while a pump is paired, and turns the shared
 * PumpController state into one ongoing notification. onCreate must run first: it creates the
 * channel, promotes the service, takes a partial wake lock, then starts collecting
 * controller.state. Each emission is debounced and passed to updateNotificationIfNeeded. That
 * method builds the status line and the title, compares a key against lastNotificationKey, and
 * reposts through buildNotification only when visible content changed. foregroundStarted, set in
 * onCreate, decides whether onStartCommand keeps the service or stops it.
 */
package pl.elbenex.mglycemia

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.graphics.drawable.IconCompat

import java.time.Instant
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce

import pl.elbenex.mglycemia.core.ble.read.TherapyControlState
import pl.elbenex.mglycemia.core.domain.model.ConnectionState

import timber.log.Timber

/**
 * Foreground service that keeps the app running while paired with the pump and
 * mirrors the shared [PumpController] state into an ongoing notification.
 */
class PumpForegroundService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs
     * state collection and notification posting on the main thread; onDestroy cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Assigned only in onCreate from PumpApp, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var controller: PumpController
    private var job: Job? = null
    // Partial CPU wake lock held while the service runs.
    private var wakeLock: PowerManager.WakeLock? = null
    // True when startForeground() succeeded for this instance.
    private var foregroundStarted = false
    // Last rendered notification content; the notification is re-posted only
    // when something visible changed.
    private var lastNotificationKey: String? = null

    override fun onCreate() {
        super.onCreate()
        // Assumes the Application subclass is PumpApp; any other application class makes this cast
        // throw ClassCastException.
        controller = (application as PumpApp).controller
        // The channel has to exist before startForeground posts its first notification on Android
        // O and later.
        createChannel()
        // Promote to foreground first; a rejected start is caught instead of crashing.
        // FGS_TYPE_CONNECTED_DEVICE: the service holds a BLE link to an external device so
        // connectedDevice is the semantically correct type and must be declared in the manifest.
        val fgsType = if (Build.VERSION.SDK_INT >= 34)
            // Below API 34 the type argument is 0, so no foreground service type is passed.
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        val startedOk = try {
            // Start with a neutral "Connecting…" notification; the live state
            // follows from the collector below.
            ServiceCompat.startForeground(
                this, NOTIF_ID, buildNotification(getString(R.string.notif_connecting)),
                fgsType,
            )
            true
        } catch (e: RuntimeException) {
            // Likely ForegroundServiceStartNotAllowedException (API 31+, RuntimeException).
            // The connection still works in-app — we just can't survive background kills.
            Timber.w(e, "Foreground start rejected; keeping the session in-app only")
            false
        }
        // Stored so onStartCommand can stop a service that never became foreground.
        foregroundStarted = startedOk
        if (!startedOk) {
            // Without foreground promotion the BLE link can still be managed in-app,
            // but the service cannot survive background/battery optimization. No point
            // letting it linger — stop early to avoid a silent stalled service.
            stopSelf()
            return
        }
        // Split out of the try above so a PowerManager failure doesn't
        // count as "promotion refused".
        try {
            // The safe cast yields null instead of throwing, and a null manager simply leaves
            // wakeLock null.
            val pm = getSystemService(POWER_SERVICE) as? PowerManager
            wakeLock = pm?.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "mglycemia:PumpForegroundService",
            )?.apply {
                // With reference counting off, the single release in onDestroy frees the lock no
                // matter how often acquire ran; acquire has no timeout, so the lock is held until
                // that release.
                setReferenceCounted(false)
                acquire()
            }
        } catch (e: Exception) {
            Timber.w(e, "WakeLock acquire failed")
        }
        // Live updates arrive via the shared PumpController.state; debounce()
        // coalesces bursts of field updates into a single rebuild.
        job = scope.launch {
            // Only a value followed by 250 ms of quiet passes debounce, and collectLatest cancels
            // an unfinished update when a newer state arrives, so only the newest state is
            // rendered. Until then it is rendered again each minute, so the reading's age and the
            // stale-data warning stay current.
            controller.state
                .debounce(250)
                .collectLatest { while (true) { updateNotificationIfNeeded(it); delay(60_000) } }
        }
    }

    /**
     * Builds the collapsed status line and the title once, joins every rendered field into a key,
     * and posts only when that key differs from the previous one, so identical states cause no
     * repost.
     */
    private fun updateNotificationIfNeeded(s: PumpUiState) {
        val statusText = statusText(s)
        val title = readingTitle(s)
        // Key covers every rendered value.
        val key = buildString {
            append(title).append('|')
            append(statusText).append('|')
            append(s.pumpModel ?: "MiniMed").append(" · ").append(s.reservoirUnits?.toInt()?.toString() ?: "--").append('|')
            append("${s.glucoseMgDl}_${s.trend}").append('|')
            append(s.connection).append('|')
            append(s.therapyState).append('|')
            append(s.basalRate).append('|')
            append(s.iob).append('|')
            append(buildExpandedSummary(s, statusText))
        }
        // lastNotificationKey starts as null, so the first state collected is always posted and
        // replaces the neutral startup notification.
        if (key != lastNotificationKey) {
            lastNotificationKey = key
            notify(buildNotification(statusText, s))
        }
    }

    /**
     * After a kill, START_STICKY makes the system recreate the service and call this again with a
     * null intent, which gives it another chance to reconnect.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // If we couldn't promote (startForeground rejected), the service won't survive
        // backgrounding. Kill it now rather than leaving an invisible zombie.
        if (!foregroundStarted) { stopSelf(); return START_NOT_STICKY }
        // Only reconnect if we have a paired pump that is currently disconnected, and only in the
        // pump role: the family companion reads from the sync server.
        if (controller.isPaired() && controller.getAppRole() == PumpController.AppRole.PRIMARY_PUMP &&
            controller.state.value.connection == ConnectionState.DISCONNECTED
        ) {
            controller.reconnect()
        }
        return START_STICKY
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Stop the state observer and release the wake lock.
        job?.cancel()
        // Cancelling the scope stops every coroutine launched in it, including the collector.
        scope.cancel()
        // The isHeld check skips release when acquire never succeeded, and any exception from
        // release is only logged.
        try { wakeLock?.let { if (it.isHeld) it.release() } } catch (e: Exception) { Timber.w(e, "WakeLock release failed") }
        wakeLock = null
        super.onDestroy()
    }

    // If the connection is down, show "last reading ... ago" instead of stale data
    private fun statusText(s: PumpUiState): String =
        if (s.connection == ConnectionState.CONNECTED) {
            // Branches are checked top to bottom and the first match wins. A stopped or paused
            // pump outranks a lost sensor signal, which outranks SG limit alerts, sensor updating
            // and the glucose reading.
            when {
                s.therapyState == TherapyControlState.STOP || s.therapyState == TherapyControlState.PAUSE ->
                    "⚠️ Pompa ZATRZYMANA · Zbiornik ${s.reservoirUnits?.toInt() ?: "--"} U"
                // Paired but sensor not reaching pump radio: show reservoir + offline warning.
                s.sensorPaired == true && s.sensorConnected == false ->
                    "⚠️ Brak sygnału z sensorem · Zbiornik ${s.reservoirUnits?.toInt() ?: "--"} U"
                // Safety alerts override active glucose display — user must know
                s.sensorMessage == pl.elbenex.mglycemia.core.ble.read.SensorMessageState.SG_BELOW_LOWER_LIMIT ->
                    getString(R.string.sensor_msg_sg_low)
                s.sensorMessage == pl.elbenex.mglycemia.core.ble.read.SensorMessageState.SG_ABOVE_UPPER_LIMIT ->
                    getString(R.string.sensor_msg_sg_high)
                // Sensor updating: show initialization state with remaining time, or generic updating
                s.sensorUpdating && s.sensorPhase == pl.elbenex.mglycemia.core.domain.model.SensorPhase.INITIALIZING ->
                    getString(R.string.notif_sensor_initializing_simple,
                        formatSensorRemaining(this, s.sensorRemainingMinutes))
                s.sensorUpdating ->
                    getString(R.string.notif_sensor_updating_simple)
                // Show glucose reading when we have one — every second-line field is
                // separated by " · " so the line doesn't look like a paragraph.
                s.glucoseMgDl != null -> {
                    // Parts are joined with " · ". Example: IOB 1.2, basal 0.85, reservoir 143.7
                    // and a reading 3 minutes old give "IOB 1.20 U · Baza 0.85 U/h · Zbiornik 143
                    // U · 3 min temu", with the decimal separator taken from the default locale.
                    val parts = mutableListOf<String>()
                    s.iob?.let { parts += "IOB ${"%.2f".format(Locale.getDefault(), it)} U" }
                    when {
                        // Zero basal while glucose is below 80 mg/dL (and therapy not
                        // stopped) is shown as a protective suspend, not as a rate.
                        s.basalRate != null && s.basalRate <= 0.001f && (s.glucoseMgDl ?: 100) < 80
                            && s.therapyState != TherapyControlState.STOP ->
                            parts += "Baza wstrzymana (ochrona)"
                        // Reached only when the protective case above does not apply. A basal of 0
                        // with glucose 72 shows the suspend text instead, and because null glucose
                        // counts as 100, a null reading never triggers it.
                        s.basalRate != null ->
                            parts += "Baza ${"%.2f".format(Locale.getDefault(), s.basalRate)} U/h"
                    }
                    s.reservoirUnits?.let { parts += "Zbiornik ${it.toInt()} U" }
                    val freshness = freshnessSuffix(s.glucoseAt)
                    if (freshness.isNotEmpty()) parts += freshness
                    // If IOB, basal, reservoir and freshness are all missing, the waiting text is
                    // shown instead of an empty line.
                    parts.joinToString(" · ").ifEmpty { getString(R.string.notif_waiting) }
                }
                else ->
                    // No reading yet
                    getString(R.string.notif_waiting)
            }
        } else {
            // When not connected, the last value is shown only with a known, non-future age;
            // otherwise only the connection label appears.
            val freshness = freshnessSuffix(s.glucoseAt)
            if (s.glucoseMgDl != null && freshness.isNotEmpty()) {
                "${getString(R.string.notif_last_reading_unit, formatGlucose(s.glucoseMgDl, s.unit), freshness)} · ${connectionLabel(s.connection)}"
            } else getString(R.string.notif_status_format, connectionLabel(s.connection))
        }

    // Bold big-text title carrying the glucose snapshot. Null when disconnected,
    // while the sensor updates without an SG alert, or when there is no reading.
    private fun readingTitle(state: PumpUiState?): String? {
        // Null state comes from the initial "Connecting…" notification, which then gets the
        // app-name title.
        if (state == null) return null
        if (state.connection != ConnectionState.CONNECTED) return null
        // An SG alert is shown even while the sensor is updating
        val shouldShowAlert =
            state.sensorMessage == pl.elbenex.mglycemia.core.ble.read.SensorMessageState.SG_BELOW_LOWER_LIMIT ||
            state.sensorMessage == pl.elbenex.mglycemia.core.ble.read.SensorMessageState.SG_ABOVE_UPPER_LIMIT
        // A sensor update hides the glucose title unless an SG limit alert is active.
        if (state.sensorUpdating && !shouldShowAlert) return null
        val mg = state.glucoseMgDl
        return when {
            state.sensorMessage == pl.elbenex.mglycemia.core.ble.read.SensorMessageState.SG_BELOW_LOWER_LIMIT
            || (mg != null && mg <= 50) -> {
                val v = if (state.unit == GlucoseUnit.MMOL) "< 2.8 mmol/L" else "< 50 mg/dL"
                val trend = GlucoseIconFactory.trendArrow(state.trend)
                if (trend.isEmpty()) v else "$v $trend"
            }
            state.sensorMessage == pl.elbenex.mglycemia.core.ble.read.SensorMessageState.SG_ABOVE_UPPER_LIMIT
            || (mg != null && mg >= 400) -> {
                val v = if (state.unit == GlucoseUnit.MMOL) "> 22.2 mmol/L" else "> 400 mg/dL"
                val trend = GlucoseIconFactory.trendArrow(state.trend)
                if (trend.isEmpty()) v else "$v $trend"
            }
            mg != null -> {
                val arrow = GlucoseIconFactory.trendArrow(state.trend)
                val mainVal = formatGlucose(mg, state.unit)
                val trendArrow = if (arrow.isNotEmpty()) "$mainVal $arrow" else mainVal
                // Example: a delta of 9 in mmol mode gives 9 / 18.0156 ≈ 0.4996, shown as "
                // (+0.5)"; in mg/dL mode a delta of -4 gives " (-4)" and 0 gives " (0)".
                val deltaText = state.lastDeltaMgDl?.let { d ->
                    if (state.unit == GlucoseUnit.MMOL) {
                        String.format(Locale.getDefault(), " (%+.1f)", d / 18.0156)
                    } else {
                        if (d > 0) " (+$d)" else " ($d)"
                    }
                } ?: ""
                "$trendArrow$deltaText"
            }
            else -> null
        }
    }

    /**
     * Example: 120 mg/dL in mmol mode gives 120 / 18.0 = 6.67, formatted as "6.7 mmol/L" with the
     * default locale's decimal separator.
     */
    private fun formatGlucose(mgDl: Int, unit: GlucoseUnit): String = when (unit) {
        GlucoseUnit.MMOL -> String.format(Locale.getDefault(), "%.1f mmol/L", mgDl / 18.0)
        else -> "$mgDl mg/dL"
    }

    /**
     * The when has no else branch, so adding a ConnectionState value without a label here fails to
     * compile.
     */
    private fun connectionLabel(state: ConnectionState): String = getString(
        when (state) {
            ConnectionState.DISCONNECTED -> R.string.conn_disconnected
            ConnectionState.SCANNING -> R.string.conn_scanning
            ConnectionState.CONNECTING -> R.string.conn_connecting
            ConnectionState.AUTHENTICATING -> R.string.conn_authenticating
            ConnectionState.AUTH_FAILED -> R.string.conn_auth_failed
            ConnectionState.CONNECTED -> R.string.conn_connected
            ConnectionState.RECONNECTING -> R.string.conn_reconnecting
        }
    )

    /**
     * Reuses NOTIF_ID, so each call replaces the foreground notification instead of adding another
     * one.
     */
    private fun notify(n: Notification) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, n)
    }

    /** Age of the last reading; empty when unknown or in the future. */
    private fun freshnessSuffix(at: Instant?): String {
        if (at == null) return ""
        // Integer division truncates the minutes. A reading 7.9 minutes old counts as 7, and 14.9
        // minutes is still "14 min temu" without the stale warning.
        val mins = (System.currentTimeMillis() - at.toEpochMilli()) / 60_000
        return when {
            // A timestamp ahead of the device clock gives negative minutes, which are hidden
            // rather than shown.
            mins < 0 -> ""
            mins < 1  -> "przed chwilą"
            mins < 15 -> "$mins min temu"
            else      -> "$mins min temu — dane nieświeże"
        }
    }

    /**
     * Passing null state (used only at startup) produces a plain notification: app-name title, no
     * sub text, and the launcher small icon.
     */
    private fun buildNotification(text: String, state: PumpUiState? = null): Notification {
        // Title falls back to the app name only when no reading title is
        // appropriate.
        val title = readingTitle(state) ?: getString(R.string.app_name)
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(openAppIntent())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            // Strip sound/vibration/peek — content updates are routine telemetry.
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
        // With a state, the expanded body is the structured summary and the collapsed text stays
        // the one-line status.
        if (state != null) {
            // Pump model and reservoir go into the sub text.
            val subText = buildString {
                // Example: a null model and 143.7 U give "MiniMed · 143 U"; toInt truncates the
                // reservoir value.
                append(state.pumpModel ?: "MiniMed")
                state.reservoirUnits?.let { append(" · ").append(it.toInt()).append(" U") }
            }
            builder.setSubText(subText)
            // Expanded shade shows the structured body instead of a flat line.
            builder.setStyle(
                NotificationCompat.BigTextStyle().bigText(buildExpandedSummary(state, text))
            )
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(text))
        }
        // With a reading the icons show the glucose glyph; otherwise the app icon.
        val glucose = state?.glucoseMgDl
        // The small icon is a bitmap built from the value and trend, so it changes with each new
        // reading; without a reading the launcher drawable is used.
        if (state != null && glucose != null) {
            builder.setSmallIcon(IconCompat.createWithBitmap(GlucoseIconFactory.get(glucose, state.trend)))
            builder.setLargeIcon(GlucoseIconFactory.large(glucose, state.trend))
        } else {
            builder.setSmallIcon(R.drawable.ic_launcher_foreground)
        }
        return builder.build()
    }

    // Rich body shown when the notification is expanded (with bigText —
    // setContentText stays the one-line summary). Built purely from the current
    // state (iob / basalRate / basalAutomated / reservoirUnits / sensor* / trend).
    private fun buildExpandedSummary(s: PumpUiState?, collapsedText: String): String {
        // Returns the collapsed text unchanged when there is no state.
        if (s == null) return collapsedText
        val sb = StringBuilder()

        // Last SG + when + trend
        val lastSG = readingTitle(s)
        val freshness = freshnessSuffix(s.glucoseAt)  // "5 min temu" / "przed chwilą" / "20 min temu — dane nieświeże"
        if (lastSG != null) {
            // With a title but no known age, the line ends in "połączono" instead of a blank.
            sb.append("🕒 Odczyt: $lastSG · ${freshness.ifEmpty { "połączono" }}").appendLine()
        }

        // Insulin — IOB + basal, SmartGuard vs manual marked.
        // Zero basal with glucose below 80 mg/dL (therapy not stopped) is reported
        // as hypo protection rather than as "0.000 U/h".
        val iob = s.iob?.let { "%.2f U".format(Locale.getDefault(), it) } ?: "--"
        val sgLow = s.glucoseMgDl
        // Uses the same rule as the collapsed basal text, with a null reading treated as 100 so it
        // never counts as low.
        val safetyPaused = s.basalRate != null && s.basalRate <= 0.001f && (sgLow ?: 100) < 80
            && s.therapyState != TherapyControlState.STOP
        // A stopped or paused pump wins over the protective suspend, and automated basal is
        // labelled apart from manual basal only when basalAutomated is true.
        val basal = when {
            // Therapy stopped or paused on the pump
            s.therapyState == TherapyControlState.STOP ||
            s.therapyState == TherapyControlState.PAUSE ->
                "Zatrzymana w pompie"
            safetyPaused -> "0.000 U/h (SmartGuard: ochrona przed hipo)"
            s.basalRate != null && s.basalAutomated == true ->
                "${"%.3f".format(Locale.getDefault(), s.basalRate)} U/h (SmartGuard)"
            s.basalRate != null ->
                "${"%.3f".format(Locale.getDefault(), s.basalRate)} U/h (ręczna)"
            else -> "--"
        }
        sb.append("💉 Insulina: IOB $iob · Baza $basal").appendLine()

        // Reservoir + pump battery %.
        val res = s.reservoirUnits?.let { "%.0f U".format(Locale.getDefault(), it) } ?: "--"
        val bat = s.batteryPercent?.let { "$it%" } ?: "--"
        sb.append("🩸 Zbiornik: $res · Bateria: $bat")
        sb.appendLine()

        // Sensor — a sensor that lost contact with the pump shows the offline
        // warning instead of its age.
        when {
            // A paired sensor that has lost its radio link is reported before update progress or
            // age.
            s.sensorPaired == true && s.sensorConnected == false ->
                sb.append("⚠️ Sensor: brak łączności radiowej z pompą")
            s.sensorUpdating -> {
                val phase = if (s.sensorPhase ==
                    pl.elbenex.mglycemia.core.domain.model.SensorPhase.INITIALIZING)
                    "rozgrzewanie (pozostało ${formatSensorRemaining(this, s.sensorRemainingMinutes)})"
                else "aktualizacja"
                sb.append(if (s.sensorPhase ==
                    pl.elbenex.mglycemia.core.domain.model.SensorPhase.INITIALIZING)
                    "⏳ Sensor: $phase" else "🔄 Sensor: $phase")
            }
            // Example: 3000 session minutes is 2 d 2 h. With 168 max hours, the limit is 10080
            // minutes, leaving 7080, which gives "koniec za 4 d 22 h"; 0 or fewer remaining
            // minutes gives "wygasł".
            s.sensorSessionMinutes != null -> {
                val sessionMin = s.sensorSessionMinutes
                val ageD = sessionMin / 1_440
                val ageH = (sessionMin % 1_440) / 60
                val maxAgeMin = s.sensorMaxAgeHours.toInt() * 60
                val remainMin = maxAgeMin - sessionMin
                val endStr = when {
                    remainMin <= 0 -> "wygasł"
                    else -> {
                        val rd = remainMin / 1_440; val rh = (remainMin % 1_440) / 60
                        "koniec za " + if (rd > 0) "${rd} d ${rh} h" else "${rh} h"
                    }
                }
                sb.append("📡 Sensor: wiek ${ageD}d ${ageH}h · $endStr")
            }
            else -> sb.append("📡 Sensor: aktywny")
        }

        // The body lines are built with appendLine; trimEnd drops any trailing whitespace so the
        // expanded text ends cleanly.
        return sb.toString().trimEnd()
    }

    private fun openAppIntent(): PendingIntent {
        // CLEAR_TOP with SINGLE_TOP brings an existing dashboard forward instead of stacking a new
        // copy.
        val intent = Intent(this, PumpDashboardActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 makes every call return the same PendingIntent, which UPDATE_CURRENT
        // refreshes; FLAG_IMMUTABLE is required from API 31.
        return PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only once; after that, its settings stay as they are,
            // including any importance the user changed.
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                // Low importance: the status notification makes no sound.
                val ch = NotificationChannel(
                    CHANNEL_ID, getString(R.string.notif_channel_status),
                    NotificationManager.IMPORTANCE_LOW
                ).apply {
                    setShowBadge(false)
                }
                nm.createNotificationChannel(ch)
            }
        }
    }

    /**
     * CHANNEL_ID links createChannel to the builder, and NOTIF_ID links startForeground to later
     * notify calls, so the two constants must stay in step.
     */
    private companion object {
        const val CHANNEL_ID = "pump_status"
        const val NOTIF_ID   = 1001
}
}
