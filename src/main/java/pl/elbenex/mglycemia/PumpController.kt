/*
 * Runs the pump-side app: it turns connection events, pump reads, server polls and user settings
 * into one PumpUiState flow that the screens collect. The connection manager's state drives
 * control: CONNECTED starts a 15 s read loop and a history sync loop, and DISCONNECTED or
 * AUTH_FAILED starts a 30 s reconnect retry. Each new glucose value, whether from the pump or the
 * virtual model, goes through onCgm, which raises alarms, stores a row, feeds widgets and remote
 * targets, then reloads the chart and recomputes the window statistics. Companion and guardian
 * installs poll a server every 30 s instead. Settings live in the ui_settings preferences and are
 * copied into the state on load and by each setter.
 */
package pl.elbenex.mglycemia

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.security.SecureRandom
import java.time.Instant
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*
import pl.elbenex.mglycemia.core.ble.connection.AndroidMedtronicGattLink
import pl.elbenex.mglycemia.core.ble.connection.AndroidMedtronicPeripheral
import pl.elbenex.mglycemia.core.ble.connection.HandlerThreadSerialWorker
import pl.elbenex.mglycemia.core.ble.connection.MedtronicBleConnectionManager
import pl.elbenex.mglycemia.core.ble.connection.MedtronicConnectionFault
import pl.elbenex.mglycemia.core.ble.read.IddStatusRecord
import pl.elbenex.mglycemia.core.ble.read.MedtronicReadGateway
import pl.elbenex.mglycemia.core.ble.read.SensorMessageState
import pl.elbenex.mglycemia.core.ble.read.TherapyControlState
import pl.elbenex.mglycemia.core.ble.read.SensorNotReadyException
import pl.elbenex.mglycemia.core.backup.BackupCipher
import pl.elbenex.mglycemia.core.ble.connection.DeviceDiagnostics
import pl.elbenex.mglycemia.core.diagnostics.DiagnosticsUploader
import pl.elbenex.mglycemia.core.family.AccountDeletion
import pl.elbenex.mglycemia.core.family.FamilyApi
import pl.elbenex.mglycemia.core.family.FamilyCrypto
import pl.elbenex.mglycemia.core.family.FamilyGuardianInfo
import pl.elbenex.mglycemia.core.family.FamilyKeyring
import pl.elbenex.mglycemia.core.family.FamilySession
import pl.elbenex.mglycemia.core.family.OfflinePolicy
import pl.elbenex.mglycemia.core.family.ReadingEnvelope
import pl.elbenex.mglycemia.core.family.RecoveryCode
import pl.elbenex.mglycemia.core.family.WrappedKey
import pl.elbenex.mglycemia.core.domain.HistorySyncPolicy
import pl.elbenex.mglycemia.core.domain.SensorAge
import pl.elbenex.mglycemia.core.domain.analytics.AgpReportBuilder
import pl.elbenex.mglycemia.core.domain.analytics.AgpReportData
import pl.elbenex.mglycemia.core.domain.analytics.DailySummary
import pl.elbenex.mglycemia.core.domain.analytics.DailySummarySchedule
import pl.elbenex.mglycemia.core.domain.analytics.GlucoseForecast
import pl.elbenex.mglycemia.core.domain.model.CgmTrend
import pl.elbenex.mglycemia.core.domain.model.ConnectionState
import pl.elbenex.mglycemia.core.domain.model.SensorModel
import pl.elbenex.mglycemia.core.domain.model.SensorPhase
import pl.elbenex.mglycemia.core.simulation.VirtualPumpModel
import pl.elbenex.mglycemia.ui.theme.RenderProfile

/**
 * Controller: state + orchestration of "connect → pair → read".
 */
class PumpController(context: Context) {

    /**
     * The application context is kept rather than the caller's, so the controller does not hold on
     * to an Activity it may outlive.
     */
    private val appContext = context.applicationContext
    /**
     * Pairing credentials: isPaired and the paired address are re-read from here on every
     * connection change, so the UI never keeps its own copy.
     */
    private val credentials = PrefsCredentialStore(appContext)
    /**
     * Local database of readings, events, annotations and history records; most derived values
     * (chart, counts, statistics) are queried back from it rather than kept in memory.
     */
    private val store = ReadingStore(appContext)

    // Serial worker for the connection manager; the controller owns its own coroutine scope.
    private val worker = HandlerThreadSerialWorker("medtronic-sake")
    /**
     * Platform BLE peripheral handed to the connection manager below; the controller itself does
     * not call it.
     */
    private val peripheral = AndroidMedtronicPeripheral(appContext)
    /**
     * A SupervisorJob lets one failed child coroutine (an upload, a poll) end without cancelling
     * the rest of the scope; Dispatchers.IO suits the blocking store queries and network calls
     * launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Computed once, from the paired flag at construction time; later identity rotations in
     * startPairing and unpair reach the manager through setLocalName, and this field is left
     * unchanged.
     */
    private val localName = PumpIdentity.localName(appContext, credentials.isPaired())

    /**
     * The manager gets the same worker and scope as this controller, so its callbacks and the
     * controller's jobs share one serial thread and one lifetime.
     */
    private val manager = MedtronicBleConnectionManager(
        peripheral = peripheral,
        credentials = credentials,
        worker = worker,
        scope = scope,
        localName = localName,
    )

    // GATT BLE transport via the manager's connected device (read characteristics).
    private val gattLink = AndroidMedtronicGattLink(
        appContext,
        { manager.connectedPumpDevice },
        worker,
    )
    /**
     * Both arguments are lambdas, so every read sees the session and link as they are at that
     * moment; the link is handed over only while the manager reports CONNECTED, otherwise the
     * gateway gets null.
     */
    private val gateway = MedtronicReadGateway(
        { manager.sakeSession },      // AES session — non-null only after a successful SAKE
        { if (manager.connectionState.value == ConnectionState.CONNECTED) gattLink else null },
    )
    /**
     * Every alarm decision in this class goes through this instance: glucose thresholds,
     * reservoir, battery, sensor age, stale link, history, therapy and patient-offline checks.
     */
    private val alerts = AlertManager(appContext)

    // Configurable thresholds (persisted in prefs; loaded by loadDeviceAlarms()).
    @Volatile private var reservoirWarnThresholdIu: Double = ReservoirSensorAlarms.DEFAULT_RESERVOIR_THRESHOLD_IU
    /**
     * Overwritten from prefs by loadDeviceAlarms during init; setSensorMaxAgeHours and onCgm's
     * expiry check read this field.
     */
    @Volatile private var sensorMaxAgeHours: Double = ReservoirSensorAlarms.DEFAULT_SENSOR_MAX_AGE_HOURS
    /**
     * Minutes without a new reading before the stale-link alarm; onCgm schedules the next stale
     * check this many minutes after each reading.
     */
    @Volatile private var staleLinkTimeoutMinRaw: Long = ReservoirSensorAlarms.DEFAULT_STALE_LINK_TIMEOUT_MIN
    /**
     * Gates the local broadcast in onCgm and the encrypted family post in familyShareReading.
     */
    @Volatile private var shareReadingsEnabled: Boolean = true
    /**
     * Empty means no code; setFamilyCode writes the empty string for any input it rejects, and
     * loadDeviceAlarms generates a new code when the stored one is blank.
     */
    @Volatile private var familyCode: String = ""

    enum class AppRole { PRIMARY_PUMP, FAMILY_COMPANION }
    /**
     * PRIMARY_PUMP talks to the pump over BLE; FAMILY_COMPANION polls the sync server and, in
     * guardianSyncOnce, shows the patient's readings as its own.
     */
    @Volatile private var appRole: AppRole = AppRole.PRIMARY_PUMP

    /**
     * Non-null while the companion server loop runs; startCompanionPolling checks isActive so a
     * second start does nothing.
     */
    @Volatile private var companionPollJob: Job? = null
    @Volatile private var syncServerUrl: String? = null
    /**
     * Wall-clock time of the last throttled diagnostic upload; maybeUploadDiagnostics skips
     * uploads less than 10 minutes after it.
     */
    @Volatile private var lastDiagUploadAt: Long = 0L

    // Prediction / repeat alarm / insulin sensitivity — user-configurable.
    @Volatile private var showPrediction = false
    /**
     * Mg/dL drop per unit of insulin on board, used by predict30 in recomputeDerived; both the
     * setter and the loader clamp it to the forecast's min and max.
     */
    @Volatile private var insulinSensitivityMgDlPerUnit: Double = GlucoseForecast.DEFAULT_INSULIN_SENSITIVITY_MG_DL_PER_UNIT
    @Volatile private var alertRepeatMin: Long = 5L
    @Volatile private var silentAlertsEnabled: Boolean = false
    @Volatile private var predictiveAlertsEnabled: Boolean = true
    @Volatile private var offlineWarningMinutes: Long = OfflinePolicy.DEFAULT_WARNING_MINUTES
    /**
     * Passed to BatteryOptimizationCadence when the next poll wakeup is scheduled, so a visible
     * dashboard can get a different poll delay.
     */
    @Volatile private var uiActive = false

    // Virtual (demo) pump: a deterministic model fed through the same path as a live reading.
    @Volatile private var virtualPumpEnabled = false
    /**
     * Non-null while the demo pump runs; the chart and the AGP report then take insulin events
     * from the model instead of the store.
     */
    @Volatile private var virtualModel: VirtualPumpModel? = null
    private var virtualJob: Job? = null

    /** graceful reconnect: set when the user disconnects (prevents auto-reconnect). */
    @Volatile private var userDisconnected = false
    /**
     * One reconnect retry chain at a time: every scheduleRetry call cancels the pending one before
     * launching its own.
     */
    private var retryJob: Job? = null
    private var pollJob: Job? = null
    private var historyJob: Job? = null
    /**
     * The running chart load; refreshChart and pinChartWindow cancel it before launching the next
     * one.
     */
    private var chartJob: Job? = null
    // Chart loads run one at a time in launch order: a cancelled load already running still
    // writes its window (its queries do not suspend), so the load launched last writes last.
    private val chartDispatcher = Dispatchers.IO.limitedParallelism(1)
    /**
     * Null means the chart follows the present; a value pins the chart's right edge there until it
     * is released.
     */
    @Volatile private var chartPinnedEndMs: Long? = null
    /**
     * Span of the pinned window; reset to 0 whenever the pin is cleared.
     */
    @Volatile private var chartPinnedSpanMs: Long = 0L
    /**
     * Set by the first not-ready read and cleared by the next successful one, so each not-ready
     * episode logs one line at its start and one at its end.
     */
    @Volatile private var sensorNotReadyLogged = false
    /**
     * Highest history sequence number already synced for the active source; null means nothing
     * synced yet, so syncHistory asks for records after 0.
     */
    private var historyCursor: Int? = null
    /**
     * Wall-clock time of the last sync that brought new records; HistorySyncPolicy uses it to
     * decide whether to warn that history has stopped growing.
     */
    @Volatile private var lastHistoryGrowthMs: Long? = null

    private val historyPresenter = HistoryPresenter()
    /**
     * Owns the CSV backup folder, schedule and encryption state; onCgm asks it for a backup after
     * every reading.
     */
    private val durableBackup = DurableBackup(appContext, store)

    /**
     * The initial state reads prefs during construction; this works because appContext is declared
     * above and property initializers run in declaration order.
     */
    private val _state = MutableStateFlow(
        PumpUiState(
            isPaired = credentials.isPaired(),
            pairedAddress = credentials.getPairedAddress(),
            thresholds = loadThresholds(),
            unit = loadUnit(),
            languageTag = loadLanguage(),
            localName = localName,
        ),
    )
    /**
     * Read-only view for the UI; every change in this class goes through _state.update so
     * concurrent writers do not lose each other's fields.
     */
    val state: StateFlow<PumpUiState> = _state.asStateFlow()

    /**
     * Init order matters: the sink is attached before anything can log, loadDeviceAlarms fills the
     * fields the later steps test, and the chart load comes last.
     */
    init {
        // The diagnostic sink is attached once the state flow exists. Log lines go through
        // appendLog, which reads that flow.
        manager.setDiagnosticSink { line -> appendLog(line) }
        // Backup status, connection state and faults → UI
        scope.launch { durableBackup.state.collect { status -> _state.update { it.copy(backupStatus = status) } } }
        // Maps every manager connection state into the UI; while the virtual pump runs, the UI
        // shows CONNECTED whatever the real link does.
        scope.launch {
            manager.connectionState.collect { cs ->
                _state.update {
                    it.copy(
                        connection = if (virtualPumpEnabled) ConnectionState.CONNECTED else cs,
                        isPaired = credentials.isPaired(),
                        pairedAddress = credentials.getPairedAddress(),
                    )
                }
                // CONNECTED cancels any pending retry and starts the read loops; any other state
                // stops them, and only DISCONNECTED and AUTH_FAILED schedule a reconnect.
                if (cs == ConnectionState.CONNECTED) {
                    retryJob?.cancel()
                    startPolling()
                } else {
                    stopPolling()
                    if (cs == ConnectionState.DISCONNECTED || cs == ConnectionState.AUTH_FAILED) scheduleRetry()
                }
            }
        }
        // Every non-null fault becomes localized text in the log and in lastError, then may
        // trigger a diagnostic upload.
        scope.launch {
            manager.fault.collect { fault ->
                if (fault != null) {
                    // faultText maps each fault enum to a string resource, so the UI never shows
                    // raw enum names.
                    val reason = faultText(fault)
                    appendLog(reason)
                    _state.update { it.copy(lastError = reason) }
                    maybeUploadDiagnostics()
                }
            }
        }

        // Device compatibility is checked once at startup and kept in the state.
        _state.update { it.copy(deviceCompat = CompatChecker.checkDevice(appContext)) }

        // Alarm and sensor thresholds from prefs
        loadDeviceAlarms()
        // virtualPumpEnabled is read from prefs by loadDeviceAlarms just above, so this check must
        // follow that call.
        if (virtualPumpEnabled) startVirtualPump()
        // dailySummaryEnabled and backupScheduleEnabled in the state are also filled by
        // loadDeviceAlarms, so both alarms are re-armed on each start.
        if (_state.value.dailySummaryEnabled) scheduleDailySummary()
        if (_state.value.backupScheduleEnabled) scheduleBackup(_state.value.backupHour)

        // Advanced features per role
        if (appRole == AppRole.FAMILY_COMPANION) startCompanionPolling()

        // History presented as events (HistoryPresenter), length-capped. Sync starts after the
        // persisted baseline.
        historyCursor = store.latestHistorySequence(store.activeHistorySourceId)
        // Loads asynchronously on the IO scope; a live reading that lands first is kept, because
        // the load only fills fields that are still null.
        loadPersistedEventsAndCounts()

        // Initial chart window
        refreshChart()
    }

    // --- Alarm / sensor / reservoir settings ---

    fun setReservoirWarnThresholdIu(thresholdIu: Double) {
        // The coerced value drives the alarm and the UI; loadDeviceAlarms coerces whatever is
        // stored again on the next start.
        reservoirWarnThresholdIu = ReservoirSensorAlarms.coerceReservoirThreshold(thresholdIu)
        prefs().edit().putFloat(PREF_RESERVOIR_THRESHOLD_IU, thresholdIu.toFloat()).apply()
        // Mirrors the new threshold into the UI state; the next reservoir read compares against
        // it.
        _state.update { it.copy(reservoirThresholdIu = reservoirWarnThresholdIu) }
    }

    fun setSensorMaxAgeHours(hours: Double) {
        // Clamped by ReservoirSensorAlarms; onCgm's expiry check compares the sensor's age in
        // hours with this value.
        sensorMaxAgeHours = ReservoirSensorAlarms.coerceSensorMaxAgeHours(hours)
        prefs().edit().putFloat(PREF_SENSOR_MAX_AGE_HOURS, hours.toFloat()).apply()
        _state.update { it.copy(sensorMaxAgeHours = sensorMaxAgeHours) }
    }

    /**
     * Same value as sensorMaxAgeHours(), exposed as a property for callers that prefer one.
     */
    val currentSensorMaxAgeHours: Double get() = sensorMaxAgeHours

    fun reservoirThresholdIu(): Double = reservoirWarnThresholdIu

    fun sensorMaxAgeHours(): Double = sensorMaxAgeHours

    fun staleLinkTimeoutMin(): Long = staleLinkTimeoutMinRaw

    fun setStaleLinkTimeoutMin(minutes: Long) {
        // The coerced value is what gets stored, so the pref and the field agree after this call.
        staleLinkTimeoutMinRaw = ReservoirSensorAlarms.coerceStaleLinkTimeout(minutes)
        prefs().edit().putLong(PREF_STALE_LINK_TIMEOUT_MIN, staleLinkTimeoutMinRaw).apply()
        _state.update { it.copy(staleLinkMinutes = staleLinkTimeoutMinRaw) }
    }

    // --- Family mode ---

    fun getAppRole(): AppRole = appRole

    /**
     * Switching to companion stops pump polling and drops the BLE link before server polling
     * starts; switching back stops server polling and reconnects only if paired and the user had
     * not chosen to disconnect.
     */
    fun setAppRole(role: AppRole) {
        appRole = role
        prefs().edit().putString(PREF_APP_ROLE, role.name).apply()
        _state.update { it.copy(appRole = role) }
        if (role == AppRole.FAMILY_COMPANION) {
            stopPolling()
            manager.disconnect()
            startCompanionPolling()
        } else {
            stopCompanionPolling()
            // userDisconnected keeps a manual disconnect in force across role changes.
            if (isPaired() && !userDisconnected) manager.reconnectIfPaired()
        }
    }

    /**
     * The isActive check makes a repeated start harmless: a running loop is kept, not doubled.
     */
    private fun startCompanionPolling() {
        if (companionPollJob?.isActive == true) return
        // Each pass fetches the latest reading when a URL is set, then always updates the
        // patient-freshness status, then sleeps 30 s.
        companionPollJob = scope.launch {
            while (isActive) {
                val url = syncServerUrl
                if (!url.isNullOrBlank()) {
                    val json = TelemetryUploader.fetchLatest(url, familyCode)
                    // A missing or non-numeric glucose field yields -1, as does a failed fetch, so
                    // the glucose > 0 test below drops it.
                    val glucose = json?.optInt("glucoseMgDl", -1) ?: -1
                    if (glucose > 0 && json != null) {
                        // An unknown trend name makes valueOf throw; runCatching turns that into
                        // FLAT. A missing timestampMs falls back to the current time.
                        val trend = runCatching { CgmTrend.valueOf(json.optString("trend", "FLAT")) }
                            .getOrDefault(CgmTrend.FLAT)
                        val at = json.optLong("timestampMs", System.currentTimeMillis())
                        acceptRemoteReading(glucose, trend, at)
                    }
                }
                // Patient offline: the newest reading's age against the warning minutes.
                val last = _state.value.glucoseAt?.toEpochMilli()
                // Freshness is computed from the newest reading in the state; for example, a
                // reading 25 minutes old against a 20-minute warning setting counts as past the
                // warning.
                val freshness = OfflinePolicy.status(last, System.currentTimeMillis(), offlineWarningMinutes)
                _state.update { it.copy(patientFreshness = freshness, patientLastReadingMs = last) }
                alerts.checkPatientOffline(freshness, last, offlineWarningMinutes)
                delay(COMPANION_POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Cancels the loop and clears the handle so a later startCompanionPolling launches a fresh
     * one.
     */
    private fun stopCompanionPolling() {
        companionPollJob?.cancel()
        companionPollJob = null
    }

    /** Reading received from the sync server (companion mode) → store + UI + widget. */
    fun acceptRemoteReading(mgDl: Int, trend: CgmTrend, atMs: Long) {
        // The stored row takes glucose, trend and time from the server, while ROC, IOB, basal,
        // reservoir and battery come from whatever the local state holds at that moment.
        val s = _state.value
        store.insertReading(
            ReadingRow(
                tsMs = atMs,
                glucoseMgDl = mgDl,
                trend = trend.name,
                roc = s.rocMgDlPerMin,
                iob = s.iob,
                basal = s.basalRate,
                basalAuto = s.basalAutomated,
                reservoir = s.reservoirUnits,
                battery = s.batteryPercent,
                batteryCharging = s.batteryCharging,
            ),
        )
        // Widget, tile and chart are refreshed after the state update so they read the new value.
        _state.update { it.copy(glucoseMgDl = mgDl, trend = trend, glucoseAt = Instant.ofEpochMilli(atMs)) }
        GlympWidgetProvider.updateWidget(appContext)
        GlucoseTileService.requestUpdate(appContext)
        refreshChart()
    }

    fun isShareReadingsEnabled(): Boolean = shareReadingsEnabled

    fun setShareReadings(enabled: Boolean) {
        // Takes effect on the next reading: onCgm and familyShareReading check this field each
        // time.
        shareReadingsEnabled = enabled
        prefs().edit().putBoolean(PREF_SHARE_READINGS, enabled).apply()
        _state.update { it.copy(shareReadings = enabled) }
    }

    fun getSyncServerUrl(): String? = syncServerUrl

    fun setSyncServerUrl(url: String?) {
        // A blank or whitespace-only URL becomes null, which turns off server polling, diagnostic
        // uploads and telemetry uploads alike.
        syncServerUrl = url?.trim()?.takeIf { it.isNotBlank() }
        // Null is stored as the empty string; loadDeviceAlarms maps a blank pref back to null.
        prefs().edit().putString(PREF_SYNC_SERVER_URL, syncServerUrl ?: "").apply()
    }

    fun getFamilyCode(): String = familyCode

    /** Normalizes to lowercase letters and digits; anything outside 4..16 characters clears the code. */
    fun setFamilyCode(code: String?) {
        // Example: "  Ab-12 Cd " becomes "ab12cd" (6 characters, kept), while "a-b" becomes "ab"
        // (2 characters) and is replaced by "".
        val normalized = code?.trim()
            ?.lowercase(Locale.ROOT)
            ?.replace(Regex("[^a-z0-9]"), "")
            ?.takeIf { it.length in 4..16 }
            ?: ""
        familyCode = normalized
        prefs().edit().putString(PREF_FAMILY_CODE, normalized).apply()
    }

    private fun newFamilyCode(): String {
        // Codes are 12 symbols drawn from this 31-character alphabet, so a generated code always
        // passes setFamilyCode's filter unchanged.
        val alphabet = "abcdefghjkmnpqrstuvwxyz23456789"
        // SecureRandom is used because the code identifies a family on the sync server.
        val random = SecureRandom()
        return buildString(12) {
            repeat(12) { append(alphabet[random.nextInt(alphabet.length)]) }
        }
    }

    fun rotateFamilyCode(): String {
        // Goes through setFamilyCode so the new code is normalized and persisted the same way as a
        // typed one.
        setFamilyCode(newFamilyCode())
        return familyCode
    }

    // --- Prediction / insulin sensitivity / repeat alarm / silent alarms ---

    fun isPredictionEnabled(): Boolean = showPrediction

    fun getInsulinSensitivity(): Double = insulinSensitivityMgDlPerUnit

    fun setInsulinSensitivity(value: Double) {
        // The clamped value is both stored and shown; predictions are recomputed right away
        // because predict30 uses it.
        insulinSensitivityMgDlPerUnit = value.coerceIn(GlucoseForecast.MIN_INSULIN_SENSITIVITY, GlucoseForecast.MAX_INSULIN_SENSITIVITY)
        prefs().edit().putFloat(PREF_INSULIN_SENSITIVITY, insulinSensitivityMgDlPerUnit.toFloat()).apply()
        _state.update { it.copy(insulinSensitivity = insulinSensitivityMgDlPerUnit) }
        // recomputeDerived queries the store, so it runs on the IO scope rather than on the
        // caller's thread.
        scope.launch { recomputeDerived() }
    }

    fun setPredictionEnabled(enabled: Boolean) {
        // Only decides whether recomputeDerived computes predicted30; when off, the forecast is
        // set to null.
        showPrediction = enabled
        prefs().edit().putBoolean(PREF_SHOW_PREDICTION, enabled).apply()
        _state.update { it.copy(predictionEnabled = enabled) }
        scope.launch { recomputeDerived() }
    }

    fun alertRepeatMinutes(): Long = alertRepeatMin

    fun isSilentAlertsEnabled(): Boolean = silentAlertsEnabled

    fun setAlertRepeatMin(minutes: Long) {
        // Example: 0 becomes 1 and 90 becomes 60; the clamped value reaches the alert manager, the
        // prefs and the UI.
        alertRepeatMin = minutes.coerceIn(1L, 60L)
        alerts.setRepeatInterval(alertRepeatMin)
        prefs().edit().putLong(PREF_ALERT_REPEAT_MIN, alertRepeatMin).apply()
        _state.update { it.copy(alertRepeatMinutes = alertRepeatMin) }
    }

    fun setSilentAlerts(enabled: Boolean) {
        // Passed on to the alert manager at once and again by loadDeviceAlarms on each start.
        silentAlertsEnabled = enabled
        alerts.setSilentAlerts(enabled)
        prefs().edit().putBoolean(PREF_SILENT_ALERTS, enabled).apply()
        _state.update { it.copy(silentAlerts = enabled) }
    }

    /**
     * Unlike maybeUploadDiagnostics this is not throttled; a blank server URL makes it do nothing.
     */
    fun sendDiagnosticsNow() {
        val url = syncServerUrl
        if (url.isNullOrBlank()) return
        scope.launch { TelemetryUploader.uploadDiagnosticReport(appContext, url, familyCode, _state.value.log) }
    }

    // --- Durable CSV backup (DurableBackup) ---

    suspend fun selectBackupFolder(uri: Uri) {
        // The backup component keeps the folder choice and reports progress through its state
        // flow, which init copies into backupStatus.
        durableBackup.selectFolder(uri)
    }

    suspend fun backupNow() {
        durableBackup.backupNow()
    }

    suspend fun restoreBackupFolder(uri: Uri, password: CharArray? = null): ImportResult {
        // The chart is reloaded after the restore so restored rows appear without waiting for the
        // next reading.
        val result = durableBackup.restoreFromFolder(uri, password)
        refreshChart()
        return result
    }

    fun disableBackup() {
        // The backup component owns the on/off state; its status reaches the UI through the
        // collector in init.
        durableBackup.disable()
    }

    /**
     * Startup catch-up from the database: recent history lines, counts and the newest stored
     * reading, so the dashboard has values before the first BLE read.
     */
    private fun loadPersistedEventsAndCounts() {
        scope.launch {
            // Blank event texts are dropped so the history list holds no empty lines.
            val history = store.recentEvents(MAX_HISTORY_LINES).map { it.text }.filter { it.isNotBlank() }
            val readings = store.countReadings()
            val events = store.countEvents()
            // Última odczyt → "co widzę teraz" po restarcie, bez czekania na BLE.
            val last = store.latestReading()
            // A stored trend name that no longer matches a CgmTrend gives null instead of an
            // exception.
            val lastTrend = last?.trend?.let { runCatching { CgmTrend.valueOf(it) }.getOrNull() }
            // Each field uses ?:, so values already set by a live reading win over the stored
            // ones; the counts are always overwritten.
            _state.update {
                it.copy(
                    glucoseMgDl = it.glucoseMgDl ?: last?.glucoseMgDl,
                    trend = it.trend ?: lastTrend,
                    glucoseAt = it.glucoseAt ?: last?.let { r -> Instant.ofEpochMilli(r.tsMs) },
                    iob = it.iob ?: last?.iob,
                    basalRate = it.basalRate ?: last?.basal,
                    basalAutomated = it.basalAutomated ?: last?.basalAuto,
                    reservoirUnits = it.reservoirUnits ?: last?.reservoir,
                    batteryPercent = it.batteryPercent ?: last?.battery,
                    batteryCharging = it.batteryCharging ?: last?.batteryCharging,
                    historyLines = if (it.historyLines.isEmpty()) history else it.historyLines,
                    readingsCount = readings,
                    eventsCount = events,
                )
            }
            // Runs in the same coroutine after the state holds the restored values, so the
            // statistics use the current window and thresholds.
            recomputeDerived()
        }
    }

    /**
     * Read straight from the credential store every time, so it reflects pairing done inside the
     * manager.
     */
    fun isPaired(): Boolean = credentials.isPaired()

    fun pairedAddress(): String? = credentials.getPairedAddress()

    /**
     * Clears the manual-disconnect flag and any pending retry so the new session is not cut short
     * by the retry loop.
     */
    fun startPairing() {
        userDisconnected = false
        retryJob?.cancel()
        // After a pairing failure, a suspected bond elsewhere or an existing pairing —
        // pair with a fresh identity (rotate()).
        val fault = manager.fault.value
        // A fresh identity is used after a failed pairing, a suspected bond elsewhere, or when a
        // pairing already exists; otherwise the manager's current name is reused.
        val name = if (
            fault == MedtronicConnectionFault.PAIRING_FAILED ||
            fault == MedtronicConnectionFault.BOUND_ELSEWHERE_SUSPECTED ||
            credentials.isPaired()
        ) {
            // rotate returns the new name; the manager is told before startSession so the pairing
            // advertises under it.
            val fresh = PumpIdentity.rotate(appContext)
            manager.setLocalName(fresh)
            appendLog(appContext.getString(R.string.log_new_identity, fresh))
            fresh
        } else {
            manager.currentLocalName
        }
        // lastError is cleared so a banner from the failed attempt does not linger during the new
        // one.
        _state.update { it.copy(isPaired = credentials.isPaired(), pairedAddress = credentials.getPairedAddress(), lastError = null, localName = name) }
        appendLog(appContext.getString(R.string.log_start_pairing, name))
        // doPair = true asks the manager for a full pairing rather than a plain reconnect.
        manager.startSession(doPair = true)
    }

    fun reconnect() {
        // Same reset as startPairing, but it reuses the stored pairing instead of making a new
        // one.
        userDisconnected = false
        retryJob?.cancel()
        _state.update { it.copy(isPaired = credentials.isPaired(), pairedAddress = credentials.getPairedAddress(), lastError = null) }
        appendLog(appContext.getString(R.string.log_reconnect))
        manager.reconnectIfPaired()
    }

    fun disconnect() {
        // This flag stops scheduleRetry, wakeAndPoll and setAppRole from reconnecting until
        // reconnect or startPairing clears it.
        userDisconnected = true
        retryJob?.cancel()
        appendLog(appContext.getString(R.string.log_disconnecting))
        manager.disconnect()
    }

    fun unpair() {
        // After unpairing, the identity, the history source and the cursor are reset together, so
        // the next pump starts from a clean relationship.
        appendLog(appContext.getString(R.string.log_unpairing))
        manager.unpair()
        // Fresh identity so re-pairing appears as a new device.
        val fresh = PumpIdentity.rotate(appContext)
        // The manager gets the new name at once so the next advertising uses it.
        manager.setLocalName(fresh)
        appendLog(appContext.getString(R.string.log_new_identity, fresh))
        // A null cursor makes the next history sync ask for logs after 0, under a new source id
        // so the next pump's records do not clash with this one's.
        store.rotateHistorySourceId()
        historyCursor = null  // re-pair = new relationship → sync from the beginning
        // Device info and pump model are cleared too, since they described the pump that was just
        // unpaired.
        _state.update {
            it.copy(isPaired = false, pairedAddress = null, deviceInfo = null, pumpModel = null, lastError = null, localName = fresh)
        }
    }

    /**
     * Clears only the displayed log; the opt-in diagnostics cursors are kept separately by
     * DiagnosticsUploader.
     */
    fun clearLog() { _state.update { it.copy(log = "") } }

    // --- UI, alarm delivery, annotations, diagnostics ---

    /** The dashboard is visible: polls stay at the foreground rate while it is. */
    fun setUiActive(active: Boolean) {
        // Rescheduling right away lets the poll delay switch as soon as the dashboard appears or
        // hides.
        uiActive = active
        schedulePollWakeup()
    }

    fun refreshAlarmDelivery() {
        // Asks the alert manager for a current delivery problem each time; the UI calls this to
        // refresh the banner.
        _state.update { it.copy(alarmDeliveryIssue = alerts.deliveryIssue()) }
    }

    fun addAnnotation(tsMs: Long, kind: String, note: String?) {
        // Insert and delete run on the IO scope, then reload the chart so the marker appears or
        // disappears.
        scope.launch {
            store.insertAnnotation(tsMs, kind, note)
            refreshChart()
        }
    }

    fun deleteAnnotation(id: Long) {
        scope.launch {
            store.deleteAnnotation(id)
            refreshChart()
        }
    }

    /**
     * Public entry to the same capped log that internal messages use.
     */
    fun logDiagnostic(line: String) = appendLog(line)

    /** Runs the phone and Bluetooth diagnostic report; the text lands in devProbeResult. */
    fun triggerDevProbe() {
        // devProbeBusy is set before the launch so the UI can show progress at once; both fields
        // are updated together when the report is ready.
        _state.update { it.copy(devProbeBusy = true) }
        scope.launch {
            val report = DeviceDiagnostics.report(appContext).joinToString("\n")
            _state.update { it.copy(devProbeBusy = false, devProbeResult = report) }
        }
    }

    fun clearDevProbeResult() { _state.update { it.copy(devProbeResult = null) } }

    // --- Display and sensor settings ---

    fun setSensorModel(model: SensorModel) {
        // Persisted by enum name; loadDeviceAlarms falls back to UNSET when the stored name is
        // missing or unknown.
        prefs().edit().putString(PREF_SENSOR_MODEL, model.name).apply()
        _state.update { it.copy(sensorModel = model) }
    }

    fun setExperimentalSensorTools(enabled: Boolean) {
        prefs().edit().putBoolean(PREF_EXPERIMENTAL_SENSOR_TOOLS, enabled).apply()
        _state.update { it.copy(experimentalSensorTools = enabled) }
    }

    fun setForceLiteRendering(enabled: Boolean) {
        // RenderProfile keeps this setting itself, and loadDeviceAlarms reads it back from there.
        RenderProfile.setForceLite(appContext, enabled)
        _state.update { it.copy(forceLiteRendering = enabled) }
    }

    fun setDiagnosticsUpload(enabled: Boolean) {
        // Checked by maybeUploadDiagnostics; the loader defaults it to true when no value is
        // stored.
        prefs().edit().putBoolean(PREF_DIAGNOSTICS_UPLOAD, enabled).apply()
        _state.update { it.copy(diagnosticsUpload = enabled) }
    }

    // --- Alert settings, snooze, daily summary ---

    fun setPredictiveAlerts(enabled: Boolean) {
        // onCgm reads this flag before each predictive-low check, so turning it off stops new
        // predictive checks from the next reading on.
        predictiveAlertsEnabled = enabled
        prefs().edit().putBoolean(PREF_PREDICTIVE_ALERTS, enabled).apply()
        if (!enabled) alerts.clearPredictive()
        _state.update { it.copy(predictiveAlerts = enabled) }
    }

    fun setOfflineWarningMinutes(minutes: Long) {
        // Not clamped; the companion loop and guardian sync both pass it to OfflinePolicy.status
        // as the warning limit.
        offlineWarningMinutes = minutes
        prefs().edit().putLong(PREF_OFFLINE_WARNING_MIN, minutes).apply()
        _state.update { it.copy(offlineWarningMinutes = minutes) }
    }

    /** Returns the minutes the snooze lasts, counted from the end instant AlertManager gives. */
    fun snoozeAlerts(minutes: Long): Long =
        (alerts.snooze(minutes) - SystemClock.elapsedRealtime() + 30_000L) / 60_000L

    fun setDailySummaryEnabled(enabled: Boolean) {
        // Turning it on schedules the next occurrence at once; turning it off cancels the alarm
        // through PollScheduler.
        prefs().edit().putBoolean(PREF_DAILY_SUMMARY, enabled).apply()
        if (enabled) scheduleDailySummary() else PollScheduler.cancelDailySummary(appContext)
        _state.update { it.copy(dailySummaryEnabled = enabled) }
    }

    private fun scheduleDailySummary() =
        PollScheduler.scheduleDailySummary(appContext, DailySummarySchedule.nextOccurrenceMs(System.currentTimeMillis()))

    /** Yesterday's readings → the summary notification; the next one is scheduled. */
    fun postDailySummaryNow() {
        // The query stops one millisecond before the range end; a null summary, for example when
        // no readings exist, posts nothing.
        val (from, to) = DailySummarySchedule.yesterdayRangeMs(System.currentTimeMillis())
        DailySummary.summarize(store.queryGlucoseMerged(from, to - 1))?.let { alerts.postDailySummary(it) }
        // The next day's alarm is armed only while the pref is still on, so a disabled summary
        // stops after this run.
        if (prefs().getBoolean(PREF_DAILY_SUMMARY, false)) scheduleDailySummary()
    }

    // --- Poll and stale-data wake-ups (PollScheduler → PollWakeupReceiver) ---

    fun wakeAndPoll() {
        // Only a primary install with a real pump touches BLE here; companion and virtual modes
        // just reschedule the next wakeup.
        val cs = manager.connectionState.value
        if (appRole == AppRole.PRIMARY_PUMP && !virtualPumpEnabled) {
            if (cs == ConnectionState.CONNECTED) startPolling()
            else if (isPaired() && !userDisconnected) manager.reconnectIfPaired()
        }
        // Rescheduling happens on every path, keeping the chain of poll wakeups going.
        schedulePollWakeup()
    }

    fun onStaleDataCheck() {
        // Uses the state's newest reading time and wall-clock now; a null time is passed as is for
        // the alert manager to judge.
        alerts.checkStaleLink(_state.value.glucoseAt?.toEpochMilli(), System.currentTimeMillis(), staleLinkTimeoutMin())
    }

    private fun schedulePollWakeup() {
        // No wakeup is armed for an unpaired install without the virtual pump, which ends the
        // wakeup chain until pairing.
        if (!isPaired() && !virtualPumpEnabled) return
        // With no reading yet, 0 stands for the last CGM time in the cadence calculation.
        val lastCgm = _state.value.glucoseAt?.toEpochMilli() ?: 0L
        PollScheduler.schedulePoll(
            appContext,
            BatteryOptimizationCadence.computePollDelayMs(uiActive, lastCgm, System.currentTimeMillis()),
        )
    }

    // --- Virtual pump ---

    fun setVirtualPump(enabled: Boolean) {
        // The flag is persisted so init restarts the demo pump after a process restart.
        virtualPumpEnabled = enabled
        prefs().edit().putBoolean(PREF_VIRTUAL_PUMP, enabled).apply()
        if (enabled) startVirtualPump() else stopVirtualPump()
    }

    /**
     * Backfills the last BACKFILL_MINUTES of the model into the store, then feeds one sample per
     * minute through onCgm, as a live reading would come.
     */
    private fun startVirtualPump() {
        // A running model is kept; a second enable does not start a second feeder.
        if (virtualJob?.isActive == true) return
        val now = System.currentTimeMillis()
        // The session start is stored on first use and reused afterwards, so the model's time axis
        // stays the same across restarts.
        val start = prefs().getLong(PREF_VIRTUAL_SESSION_START, 0L).takeIf { it > 0L }
            ?: (now - VirtualPumpModel.BACKFILL_MINUTES * 60_000L)
                .also { prefs().edit().putLong(PREF_VIRTUAL_SESSION_START, it).apply() }
        // Minute of day in the device's zone; a session started at 07:42 local gives 7 × 60 + 42 =
        // 462.
        val startMinuteOfDay = Instant.ofEpochMilli(start).atZone(java.time.ZoneId.systemDefault())
            .let { it.hour * 60 + it.minute }
        val model = VirtualPumpModel(start, startMinuteOfDay)
        virtualModel = model
        // The demo reports itself as connected, which the connection collector in init also keeps
        // while the flag is set.
        _state.update { it.copy(virtualPump = true, connection = ConnectionState.CONNECTED) }
        virtualJob = scope.launch {
            // After a restart only the minutes past the newest stored reading are filled in, in
            // one transaction.
            val from = maxOf(start, now - VirtualPumpModel.BACKFILL_MINUTES * 60_000L, (store.latestReading()?.tsMs ?: 0L) + 1)
            // The whole backfill is one transaction: one commit for many rows, and nothing written
            // if an insert throws.
            val db = store.writableDatabase
            db.beginTransaction()
            try {
                // The +59_999 ms offset lifts from to the next minute index unless it already
                // starts one (if minuteAt counts whole minutes), so a stored minute is not written
                // twice; the current minute is left to the loop below.
                for (minute in model.minuteAt(from + 59_999L) until model.minuteAt(now)) {
                    store.insertReading(virtualRow(model.sampleAt(minute)))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Starting at -1 makes the first pass emit the current minute at once; after that a
            // sample is emitted each time the minute index changes, checked every 15 s.
            var lastMinute = -1
            while (isActive) {
                val minute = model.minuteAt(System.currentTimeMillis())
                if (minute != lastMinute) {
                    lastMinute = minute
                    val sample = model.sampleAt(minute)
                    // Pump-side fields are updated before onCgm so the stored row and alarms see
                    // this minute's values.
                    _state.update {
                        it.copy(
                            iob = sample.iob,
                            basalRate = sample.basal,
                            basalAutomated = true,
                            reservoirUnits = sample.reservoirUnits,
                            batteryPercent = sample.batteryPercent,
                            batteryCharging = false,
                        )
                    }
                    // Same reservoir and battery checks as the real poll loop, so the demo raises
                    // the same alarms.
                    alerts.checkReservoir(sample.reservoirUnits.toDouble(), reservoirWarnThresholdIu)
                    alerts.checkPumpBattery(sample.batteryPercent)
                    // Goes through the same onCgm as a live read, so storage, alarms, uploads and
                    // the chart behave as for a real pump.
                    onCgm(sample.mgDl, sample.trend, Instant.ofEpochMilli(sample.atMs), sample.sensorMinutes)
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun stopVirtualPump() {
        // The model is cleared so chart and report queries go back to store insulin events.
        virtualJob?.cancel()
        virtualJob = null
        virtualModel = null
        // Connection falls back to the manager's real state, and the chart is reloaded without
        // model events.
        _state.update { it.copy(virtualPump = false, connection = manager.connectionState.value) }
        refreshChart()
    }

    /**
     * The model gives no rate of change, so roc is stored as null; basal is always marked
     * automated and the battery as not charging.
     */
    private fun virtualRow(sample: VirtualPumpModel.Sample) = ReadingRow(
        tsMs = sample.atMs,
        glucoseMgDl = sample.mgDl,
        trend = sample.trend.name,
        roc = null,
        iob = sample.iob,
        basal = sample.basal,
        basalAuto = true,
        reservoir = sample.reservoirUnits,
        battery = sample.batteryPercent,
        batteryCharging = false,
    )

    // --- Nightscout ---

    fun isNightscoutEnabled(): Boolean = _state.value.nightscoutEnabled

    /** Stores the Nightscout settings; a URL that is not https is refused (false). */
    fun setNightscoutConfig(url: String, apiSecret: String, enabled: Boolean): Boolean {
        // Surrounding whitespace is trimmed before validation and storage.
        val cleanUrl = url.trim()
        // An empty URL with Nightscout disabled passes, which allows clearing the settings; any
        // non-https URL, or an empty one while enabled, is refused.
        if ((enabled || cleanUrl.isNotEmpty()) && !NightscoutUploader.isSecureUrl(cleanUrl)) return false
        prefs().edit()
            .putString(PREF_NIGHTSCOUT_URL, cleanUrl)
            .putString(PREF_NIGHTSCOUT_SECRET, apiSecret.trim())
            .putBoolean(PREF_NIGHTSCOUT_ENABLED, enabled)
            .apply()
        // The stored and shown values are the trimmed ones, so the UI matches what uploads will
        // use.
        _state.update { it.copy(nightscoutUrl = cleanUrl, nightscoutApiSecret = apiSecret.trim(), nightscoutEnabled = enabled) }
        return true
    }

    /** Sends the newest stored reading now; false when Nightscout is off or nothing is stored. */
    fun sendLatestReadingToNightscout(): Boolean {
        // Returns true once the upload is launched; the upload's own outcome lands in
        // nightscoutLastUpload.
        if (!isNightscoutEnabled()) return false
        val last = store.latestReading() ?: return false
        val mgDl = last.glucoseMgDl ?: return false
        // An unknown stored trend name is sent as null rather than failing the upload.
        val trend = last.trend?.let { runCatching { CgmTrend.valueOf(it) }.getOrNull() }
        scope.launch { uploadToNightscout(mgDl, trend, last.tsMs) }
        return true
    }

    private suspend fun uploadToNightscout(mgDl: Int, trend: CgmTrend?, atMs: Long) {
        // URL and secret are read from the state at upload time, so a settings change applies to
        // the next upload.
        val s = _state.value
        val result = NightscoutUploader.uploadEntry(s.nightscoutUrl, s.nightscoutApiSecret, mgDl, trend, atMs)
        // A failed upload keeps the time of the last success while still recording the failure
        // result.
        _state.update {
            it.copy(
                nightscoutLastUpload = result,
                nightscoutLastUploadAtMs = if (result.ok) System.currentTimeMillis() else it.nightscoutLastUploadAtMs,
            )
        }
    }

    // --- Backup encryption, preview, schedule ---

    fun isBackupEncrypted(): Boolean = durableBackup.encryptionEnabled

    /** Keeps [password] (PasswordVault) and turns encrypted slots on; false when it is refused. */
    fun enableBackupEncryption(password: CharArray): Boolean {
        // requirePassword signals refusal by throwing; runCatching turns that into false before
        // anything is stored.
        if (runCatching { BackupCipher.requirePassword(password) }.isFailure) return false
        // The password is stored first, and encryption is enabled only if storing succeeded (&&
        // short-circuits).
        return durableBackup.storeEncryptionPassword(password) && durableBackup.setEncryptionEnabled(true)
    }

    /**
     * Encryption is turned off before the password is cleared; if turning it off fails, the
     * password stays.
     */
    fun disableBackupEncryption(): Boolean =
        durableBackup.setEncryptionEnabled(false) && durableBackup.clearEncryptionPassword()

    /**
     * Lists the files in a backup folder without importing them.
     */
    suspend fun previewBackupFolder(uri: Uri): List<BackupFilePreview> = durableBackup.previewFolder(uri)

    /** Daily folder backup at [hour] o'clock, through PollScheduler and DailyBackupReceiver. */
    fun setBackupSchedule(enabled: Boolean, hour: Int) {
        // The hour is stored as given; DailySummarySchedule turns it into the next alarm time.
        prefs().edit().putBoolean(PREF_BACKUP_SCHEDULE, enabled).putInt(PREF_BACKUP_HOUR, hour).apply()
        // Enabling arms the next run now; disabling cancels the pending alarm through
        // PollScheduler.
        if (enabled) scheduleBackup(hour) else PollScheduler.cancelBackup(appContext)
        _state.update { it.copy(backupScheduleEnabled = enabled, backupHour = hour) }
    }

    /**
     * Reuses the daily-summary helper with an explicit hour to find the next occurrence.
     */
    private fun scheduleBackup(hour: Int) =
        PollScheduler.scheduleBackup(appContext, DailySummarySchedule.nextOccurrenceMs(System.currentTimeMillis(), hour))

    fun runScheduledBackup() {
        // Failures are swallowed by runCatching; the backup runs in the background while the next
        // alarm is armed at once.
        scope.launch { runCatching { durableBackup.backupNow() } }
        // The next run is armed only while the schedule pref is still on, using the stored hour or
        // 3 when none is stored.
        if (prefs().getBoolean(PREF_BACKUP_SCHEDULE, false)) scheduleBackup(prefs().getInt(PREF_BACKUP_HOUR, 3))
    }

    // --- AGP report ---

    /**
     * The last [days] days of readings, insulin events and annotations as report data; null when
     * the readings span less than two days, too little for a daily profile.
     */
    fun buildAgpReportData(days: Int = 14): AgpReportData? {
        // With days = 14 the window is 14 × 86,400,000 = 1,209,600,000 ms, ending now.
        val end = System.currentTimeMillis()
        val window = days * 86_400_000L
        val readings = store.queryGlucoseMerged(end - window, end)
        // Readings are (time, value) pairs in time order; if the first and last are under 2 days
        // apart, no report is built.
        if (readings.isEmpty() || readings.last().first - readings.first().first < 2 * 86_400_000L) return null
        val s = _state.value
        // previousReadings covers the equally long window just before this one; insulin events
        // come from the virtual model when it runs.
        return AgpReportBuilder.build(
            endMillis = end,
            windowMillis = window,
            pumpModel = s.pumpModel,
            unit = s.unit,
            readings = readings,
            previousReadings = store.queryGlucoseMerged(end - 2 * window, end - window),
            insulinEvents = virtualModel?.insulinEventsBetween(end - window, end) ?: store.queryInsulinEvents(end - window, end),
            annotations = store.queryAnnotations(end - window, end),
        )
    }

    // --- Settings: thresholds / unit / language ---

    fun setThresholds(thresholds: Thresholds) {
        // Thresholds are persisted, shown, then used for new window statistics off the caller's
        // thread.
        saveThresholds(thresholds)
        _state.update { it.copy(thresholds = thresholds) }
        scope.launch { recomputeDerived() }
    }

    fun setUnit(unit: GlucoseUnit) {
        // Only the display unit changes; stored values and statistics stay in mg/dL, so nothing is
        // recomputed.
        saveUnit(unit)
        _state.update { it.copy(unit = unit) }
    }

    /**
     * The tag is saved and shown before the locale change, which may recreate activities.
     */
    fun setLanguage(tag: String?) {
        saveLanguage(tag)
        _state.update { it.copy(languageTag = tag) }
        // A blank or null tag gives an empty locale list, which means the app follows the system
        // language.
        val locales = if (tag.isNullOrBlank()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(tag)
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }

    // --- Chart ---------------------------------------------------------------------

    fun setWindow(windowMillis: Long) {
        // A new window size unpins the chart and reloads it at the present.
        _state.update { it.copy(windowMillis = windowMillis) }
        chartPinnedEndMs = null
        chartPinnedSpanMs = 0L
        refreshChart()
    }

    /**
     * Pins the chart to an older/newer region; the span follows the selected window.
     */
    fun loadOlderChartData(oldestMs: Long) {
        // Example with a 24 h window: span = max(4 × 24 h, 7 d) = 7 d, and end = min(now, oldest +
        // 48 h).
        val s = _state.value
        val span = liveChartSpan(s.windowMillis)
        val end = minOf(System.currentTimeMillis(), oldestMs + 2 * s.windowMillis)
        // Proceeds only if the new window starts more than a minute before the loaded one, so
        // scrolling within loaded data does not reload.
        val proceed = end - span < s.chartFromMs - 60_000L
        Log.d(
            CHART_LOG,
            "older requested=$oldestMs chart=[${s.chartFromMs},${s.chartToMs}] end=$end span=$span proceed=$proceed",
        )
        if (!proceed) return
        // Pins the chart to the computed end so the live refresh after each reading keeps the
        // older region.
        pinChartWindow(end, span)
    }

    fun loadNewerChartData(newestMs: Long) {
        val s = _state.value
        val span = liveChartSpan(s.windowMillis)
        // The end is capped at now, so a newer request can never pin the chart past the present.
        val end = minOf(System.currentTimeMillis(), newestMs + 2 * s.windowMillis)
        // Proceeds only if the new end is more than a minute past the loaded end.
        val proceed = end > s.chartToMs + 60_000L
        Log.d(
            CHART_LOG,
            "newer requested=$newestMs chart=[${s.chartFromMs},${s.chartToMs}] end=$end span=$span proceed=$proceed",
        )
        if (!proceed) return
        pinChartWindow(end, span)
    }

    fun releaseChartPinningIfAtNow() {
        // Nothing to do when the chart is not pinned.
        val pinned = chartPinnedEndMs ?: return
        // A pin within 2 minutes of now counts as being at the live edge, so the chart goes back
        // to following new readings.
        if (pinned >= System.currentTimeMillis() - LIVE_EDGE_TOLERANCE_MS) releaseChartPinning()
    }

    private fun pinChartWindow(endMs: Long, spanMs: Long) {
        // The pin is recorded before the load so a refreshChart started meanwhile uses the same
        // window.
        chartPinnedEndMs = endMs
        chartPinnedSpanMs = spanMs
        // An earlier chart load still waiting is cancelled; one already running finishes first on
        // chartDispatcher, so it cannot overwrite the new window.
        chartJob?.cancel()
        // chartDispatcher runs one load at a time, so loads finish in launch order and the newest
        // window is written last.
        chartJob = scope.launch(chartDispatcher) { loadChartWindow(endMs, spanMs) }
    }

    fun releaseChartPinning() {
        // Skipping when not pinned avoids a chart reload for nothing.
        if (chartPinnedEndMs == null) return
        chartPinnedEndMs = null
        chartPinnedSpanMs = 0L
        refreshChart()
    }

    /**
     * Called after every reading, import, annotation change and window change; cancels a load
     * still waiting and queues a new one.
     */
    private fun refreshChart() {
        chartJob?.cancel()
        chartJob = scope.launch(chartDispatcher) {
            val now = System.currentTimeMillis()
            val w = _state.value.windowMillis
            val pinnedEnd = chartPinnedEndMs
            val end = pinnedEnd ?: now
            // A pinned span never shrinks below the live span for the current window, so widening
            // the window also widens a pinned view.
            val span = if (pinnedEnd != null) {
                chartPinnedSpanMs.coerceAtLeast(liveChartSpan(w))
            } else {
                liveChartSpan(w)
            }
            loadChartWindow(end, span)
        }
    }

    /** Four windows, at least 7 days, at most MAX_CHART_SPAN_MS. */
    private fun liveChartSpan(windowMillis: Long): Long =
        (4 * windowMillis).coerceAtLeast(PumpUiState.WINDOW_7D).coerceAtMost(MAX_CHART_SPAN_MS)

    /**
     * Loads points, insulin events, annotations and the insulin timeline for one window in a
     * single state update, then recomputes statistics.
     */
    private suspend fun loadChartWindow(endMs: Long, spanMs: Long) {
        val from = endMs - spanMs
        // The point budget depends on the span; a 7-day span gets at most 8000 points.
        val points = store.queryGlucose(from, endMs, chartPointBudget(spanMs))
        // The virtual model, when running, supplies insulin events instead of the store.
        val events = virtualModel?.insulinEventsBetween(from, endMs) ?: store.queryInsulinEvents(from, endMs)
        val annotations = store.queryAnnotations(from, endMs)
        val timeline = store.queryInsulinTimeline(from, endMs)
        // Counts are refreshed along with the window so the settings screen shows totals after
        // imports and new readings.
        _state.update {
            it.copy(
                glucoseHistory = points,
                chartFromMs = from,
                chartToMs = endMs,
                insulinEvents = events,
                annotations = annotations,
                insulinTimeline = timeline,
                readingsCount = store.countReadings(),
                eventsCount = store.countEvents(),
            )
        }
        // Statistics use the selected window ending now, not the loaded chart span.
        recomputeDerived()
    }

    /**
     * Wider spans get more points: up to 24 h gives 4000, up to 7 d 8000, up to 30 d 12000, and
     * anything longer 20000.
     */
    private fun chartPointBudget(windowMillis: Long): Int = when {
        windowMillis <= PumpUiState.WINDOW_24H -> 4000
        windowMillis <= PumpUiState.WINDOW_7D -> 8000
        windowMillis <= PumpUiState.WINDOW_30D -> 12000
        else -> 20000
    }

    // --- Export -------------------------------------------------------------------

    @Throws(IOException::class)
    fun exportCsv(): List<File> {
        // getExternalFilesDir returns null when shared storage is unavailable; the internal files
        // directory is used then.
        val dir = File(appContext.getExternalFilesDir(null) ?: appContext.filesDir, "csv")
        return store.exportCsv(dir)
    }

    @Throws(FileNotFoundException::class)
    fun exportBackupCsv(): File {
        // Same folder as exportCsv, so both exports land side by side.
        val dir = File(appContext.getExternalFilesDir(null) ?: appContext.filesDir, "csv")
        return store.exportBackupCsv(dir)
    }

    fun importBackupCsv(input: InputStream): ImportResult {
        // Runs on the caller's thread; afterwards history lines and counts are read back from the
        // store.
        val result = store.importBackupCsv(input)
        val history = store.recentEvents(MAX_HISTORY_LINES).map { it.text }.filter { it.isNotBlank() }
        _state.update {
            it.copy(historyLines = history, readingsCount = store.countReadings(), eventsCount = store.countEvents())
        }
        // The chart is unpinned so the reload starts at the present with the imported data
        // included.
        chartPinnedEndMs = null
        chartPinnedSpanMs = 0L
        refreshChart()
        return result
    }

    // --- Poll loop --------------------------------------------------------------

    internal fun startPolling() {
        // A running loop is kept; this is called on every CONNECTED state and from wakeAndPoll.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            // DeviceInfo: read once per polling session.
            val info = gateway.getDeviceInfo().getOrNull()
            if (info != null) {
                _state.update {
                    it.copy(
                        isPaired = credentials.isPaired(),
                        pairedAddress = credentials.getPairedAddress(),
                        deviceInfo = "${info.modelNumber} · SN ${info.serialNumber} · FW ${info.firmwareRevision}",
                        pumpModel = CompatChecker.pumpLabel(info.modelNumber),
                    )
                }
                appendLog(appContext.getString(R.string.log_pump, info.modelNumber, info.serialNumber))
            }

            // Every tick: CGM, IOB, basal, reservoir, battery.
            while (isActive) {
                gateway.getCgmReading().onSuccess { r ->
                    onCgm(r.glucoseMgDl, r.trendArrow, r.timestamp, r.sensorSessionMinutes)
                    noteSensorReady()
                }.onFailure { e ->
                    if (e is SensorNotReadyException) noteSensorNotReady(e) else noteReadFailure("CGM", e)
                }

                // Each read fails on its own: a failed IOB read leaves the old value and sets the
                // banner, while the later reads still run.
                gateway.getIoB().onSuccess { iob ->
                    _state.update { it.copy(iob = iob.iob) }
                }.onFailure { e -> noteReadFailure("IOB", e) }

                gateway.getBasalRate().onSuccess { b ->
                    _state.update { it.copy(basalRate = b.rate, basalAutomated = b.isAutomated) }
                }.onFailure { e -> noteReadFailure("Basal", e) }

                // Reservoir + battery: updated on every tick; the reservoir alert
                // follows fresh data.
                gateway.getReservoirLevel().onSuccess { r ->
                    _state.update { it.copy(reservoirUnits = r.unitsRemaining) }
                    // The reservoir alarm is checked against the configured threshold on every
                    // successful read.
                    alerts.checkReservoir(r.unitsRemaining.toDouble(), reservoirWarnThresholdIu)
                }.onFailure { e -> noteReadFailure("Reservoir", e) }
                // Status results go to onIddStatus, which derives sensor and therapy alarms.
                gateway.getIddStatus().onSuccess(::onIddStatus).onFailure { e -> noteReadFailure("Status", e) }

                gateway.getBatteryStatus().onSuccess { bs ->
                    _state.update { it.copy(batteryPercent = bs.percentage, batteryCharging = bs.isCharging) }
                    alerts.checkPumpBattery(bs.percentage)
                }.onFailure { e -> noteReadFailure("Battery", e) }

                // 15 s between ticks; the delay is also where cancellation from stopPolling takes
                // effect.
                delay(POLL_INTERVAL_MS)
            }
        }

        // History sync: settle delay after start, then every HISTORY_INTERVAL_MS.
        if (historyJob?.isActive != true) {
            // The history loop waits 8 s after start, then syncs once a minute while polling
            // lasts.
            historyJob = scope.launch {
                delay(HISTORY_SETTLE_MS)
                while (isActive) {
                    syncHistory()
                    delay(HISTORY_INTERVAL_MS)
                }
            }
        }
    }

    /** Fresh CGM → alarms (with sensor age) + store → chart refresh and derived metrics. */
    private fun onCgm(mgDl: Int, trend: CgmTrend, at: Instant, sensorSessionMinutes: Int? = null) {
        // The stored time is the reading's own timestamp, not the wall clock, so backfilled
        // virtual samples keep their times.
        val nowMs = at.toEpochMilli()
        // Glucose alarms use the thresholds in the state at the moment of the reading.
        alerts.check(mgDl, _state.value.thresholds)
        if (sensorSessionMinutes != null) {
            // Sensor age: UI (Dashboard) + alarm (SENSOR_EXPIRY) from the same field.
            alerts.checkSensorExpiry(sensorSessionMinutes / 60.0, sensorMaxAgeHours)
            // The sensor start is derived as reading time minus session minutes; 7200 session
            // minutes give a start 120 h earlier, and 120 h is what the expiry check compares with
            // the max age.
            val ageDays = SensorAge.ageDays(nowMs - sensorSessionMinutes * SensorAge.MINUTE_MS, nowMs)
            alerts.checkSensorSessionEnd(SensorAge.expiryWarning(ageDays), ageDays, SensorAge.INSTINCT_SESSION_DAYS)
        }
        // This snapshot is taken before the state update, so the row's ROC is the one computed
        // from earlier readings.
        val s = _state.value
        store.insertReading(
            ReadingRow(
                tsMs = nowMs,
                glucoseMgDl = mgDl,
                trend = trend.name,
                roc = s.rocMgDlPerMin,
                iob = s.iob,
                basal = s.basalRate,
                basalAuto = s.basalAutomated,
                reservoir = s.reservoirUnits,
                battery = s.batteryPercent,
                batteryCharging = s.batteryCharging,
            ),
        )
        // A new reading clears lastError; a null session length keeps the previous value.
        _state.update {
            it.copy(
                glucoseMgDl = mgDl,
                trend = trend,
                glucoseAt = at,
                sensorSessionMinutes = sensorSessionMinutes ?: it.sensorSessionMinutes,
                lastError = null,
            )
        }
        if (isShareReadingsEnabled()) ReadingBroadcast.send(appContext, mgDl, trend, at)
        GlympWidgetProvider.updateWidget(appContext)
        GlucoseTileService.requestUpdate(appContext)
        durableBackup.requestBackup()
        // Each reading pushes the stale check further out; with a 20-minute timeout it is set for
        // reading time + 1,200,000 ms.
        PollScheduler.scheduleStaleCheck(appContext, nowMs + staleLinkTimeoutMin() * 60_000L)
        if (predictiveAlertsEnabled) {
            // The predictive check looks at the last 20 minutes, capped at 64 points, plus IOB
            // from the snapshot.
            val recent = store.queryGlucose(nowMs - 20 * 60_000L, nowMs, maxPoints = 64)
            alerts.checkPredictiveLow(GlucoseForecast.predictsLow(recent, nowMs, s.thresholds.low, iob = s.iob?.toDouble()))
        }
        // Nightscout uploads run in the background; their result goes to nightscoutLastUpload.
        if (s.nightscoutEnabled) scope.launch { uploadToNightscout(mgDl, trend, nowMs) }
        familyShareReading(mgDl, trend, nowMs)
        // Remote upload: best effort.
        syncServerUrl?.let { url -> if (url.isNotBlank()) {
            // The snapshot is taken after the update above, so telemetry carries the values of
            // this reading.
            val snap = _state.value
            scope.launch {
                TelemetryUploader.uploadTelemetry(
                    url, familyCode, mgDl, trend.name, nowMs,
                    snap.iob, snap.basalRate, snap.reservoirUnits, snap.batteryPercent, snap.pumpModel,
                )
            }
        } }
        // The chart reload also recomputes the statistics, so the new value appears in TIR and
        // ROC.
        refreshChart()
    }

    /** IDD Status → therapy and sensor state (dashboard, status notification) and their alerts. */
    private fun onIddStatus(st: IddStatusRecord) {
        val msg = st.sensorMessageState
        // Any message other than NO_PAIRED_SENSOR counts as paired.
        val paired = msg != SensorMessageState.NO_PAIRED_SENSOR
        // Connected means paired and not in NO_SENSOR_SIGNAL or SEARCHING_FOR_SENSOR_SIGNAL;
        // paired but not connected raises the signal-lost check.
        val connected = paired && msg != SensorMessageState.NO_SENSOR_SIGNAL && msg != SensorMessageState.SEARCHING_FOR_SENSOR_SIGNAL
        _state.update { it.copy(therapyState = st.therapyControlState, sensorMessage = msg, sensorConnected = connected, sensorPaired = paired) }
        // Both STOP and PAUSE count as stopped therapy for the alarm.
        alerts.checkTherapyStopped(st.therapyControlState == TherapyControlState.STOP || st.therapyControlState == TherapyControlState.PAUSE)
        alerts.checkSensorMessage(msg)
        alerts.checkSensorSignalLost(paired && !connected)
        alerts.checkSensorChangeRequested(msg == SensorMessageState.CHANGE_SENSOR)
    }

    /** Przelicza metryki okna TIR oraz trend/prognozę z ostatnich odczytów. */
    private fun recomputeDerived() {
        // Not a suspend function, but it runs blocking store queries, so callers invoke it from
        // the IO scope.
        val s = _state.value
        val low = s.thresholds.low
        val high = s.thresholds.high
        val now = System.currentTimeMillis()
        // Statistics cover the selected display window ending now, using the current low and high
        // thresholds.
        val stats = store.statsFor(now - s.windowMillis, now, low, high)

        val total = stats?.count ?: 0
        val inRange: Int?
        val below: Int?
        val above: Int?
        val avg: Int?
        val min: Int?
        val max: Int?
        val gmi: Double?
        if (stats == null || total == 0) {
            // With no readings every statistic is null, so the UI shows no value rather than 0 %.
            inRange = null; below = null; above = null; avg = null; min = null; max = null; gmi = null
        } else {
            // Example: 288 readings, 200 in range and 20 below give 69 % (69.44 rounded) and 7 %
            // (6.94 rounded), and above is 100 − 69 − 7 = 24 %.
            inRange = (stats.inRangeCount * 100.0f / total).roundToInt()
            below = (stats.belowCount * 100.0f / total).roundToInt()
            // Above absorbs rounding, and coerceAtLeast(0) keeps it from going negative when the
            // two rounded shares sum past 100.
            above = (100 - inRange - below).coerceAtLeast(0)
            avg = stats.avg.roundToInt()
            min = stats.min
            max = stats.max
            // GMI needs at least 3 readings; an average of 154 mg/dL gives 3.31 + 0.02392 × 154 ≈
            // 6.99 %.
            gmi = if (total >= 3) 3.31 + 0.02392 * stats.avg else null
        }

        // ---Trend / prognozy: ostatnie 20 min, nawet gdy zakres wykresu jest szerszy ---
        val recent = store.queryGlucose(now - 20 * 60_000L, now, maxPoints = 64)
        // The reference point is the latest earlier reading 30 s to 20 min back whose value
        // differs, or any at least 4 min back; with none, the second-to-last reading is used.
        val prev = if (recent.size >= 2) {
            val last = recent.last()
            recent
                .dropLast(1)
                .lastOrNull { (ts, value) ->
                    val delta = last.first - ts
                    // Example: 118 at t−2 min, 120 at t−1 min, 120 at t; the t−1 point is skipped
                    // (same value, under 4 min), so t−2 is chosen.
                    delta in 30_000..20 * 60_000L && (value != last.second || delta >= 4 * 60_000L)
                }
                ?: recent[recent.size - 2]
        } else {
            null
        }
        // Continuing the example: (120 − 118) / 2 min = 1 mg/dL per minute.
        val roc = if (prev != null) {
            val dtMin = (recent.last().first - prev.first) / 60_000.0
            // Any gap outside (0, 20] minutes gives no rate rather than a misleading one.
            if (dtMin > 0.0 && dtMin <= 20.0) (recent.last().second - prev.second) / dtMin else null
        } else {
            null
        }
        // The delta uses the same reference point as the rate, so 2 mg/dL in the example.
        val delta = if (prev != null) recent.last().second - prev.second else null

        // The forecast is computed only when enabled and uses the current IOB and insulin
        // sensitivity.
        val predicted = if (showPrediction) {
            GlucoseForecast.predict30(recent, now, s.iob?.toDouble(), insulinSensitivityMgDlPerUnit)
        } else {
            null
        }

        // AGP bands, SD (sample) and CV of the same window for the statistics card.
        fun share(n: Int?) = if (total > 0 && n != null) n * 100.0 / total else 0.0
        // Sample SD from running sums: (Σx² − n·mean²)/(n − 1). Values 100, 120, 140 give (44000 −
        // 43200)/2 = 400, so SD 20; the clamp absorbs tiny negative results from floating-point
        // error.
        val sd = stats?.takeIf { it.count >= 2 }
            ?.let { sqrt(((it.sumOfSquares - it.count * it.avg * it.avg) / (it.count - 1)).coerceAtLeast(0.0)) }
        // CV is SD over the mean; in the example 20 / 120 × 100 ≈ 16.7 %. Band shares are 0.0, not
        // null, when the window is empty.
        _state.update {
            it.copy(
                readingsInWindow = total,
                agpVeryLowPercent = share(stats?.veryLowCount),
                agpLowPercent = share(stats?.lowCount),
                agpInRangePercent = share(stats?.agpInRangeCount),
                agpHighPercent = share(stats?.highCount),
                agpVeryHighPercent = share(stats?.veryHighCount),
                glucoseSdMgDl = sd,
                glucoseCvPercent = stats?.let { st -> sd?.div(st.avg)?.times(100.0) },
                lastDeltaMgDl = delta,
                rocMgDlPerMin = roc,
                predicted30 = predicted,
                tirPercent = inRange,
                belowPercent = below,
                abovePercent = above,
                avgGlucoseMgDl = avg,
                minGlucoseMgDl = min,
                maxGlucoseMgDl = max,
                gmiPercent = gmi,
            )
        }
    }

    /** Fetch new history records (logs-after(N) → insert → advance cursor). */
    private suspend fun syncHistory() {
        // History is fetched only over a live link; disconnected ticks return without touching the
        // cursor.
        if (manager.connectionState.value != ConnectionState.CONNECTED) return
        // The stale-history check runs before the fetch and only counts as armed once a cursor
        // exists.
        alerts.checkHistoryStale(HistorySyncPolicy.shouldWarn(lastHistoryGrowthMs, System.currentTimeMillis(), historyCursor != null))
        // A null cursor asks for everything after sequence 0.
        val after = historyCursor ?: 0
        gateway.getHistoryLogs(after)
            .onSuccess { records ->
                if (records.isEmpty()) {
                    // Nothing newer than the cursor — keep it as is (a first sync on an empty pump → 0).
                    if (historyCursor == null) historyCursor = 0
                    return@onSuccess
                }
                // Store or parse errors go to the banner instead of escaping the loop, and the
                // cursor does not move, so the batch is asked for again next time.
                try {
                    store.insertHistoryRecords(store.activeHistorySourceId, records)
                    // Timestamps come from the stored history keyed by sequence; a record with
                    // none is dated at receipt time.
                    val stored = store.historyTimestamps()
                    val receivedAt = System.currentTimeMillis()
                    // Any batch with records counts as growth for the stale-history check.
                    lastHistoryGrowthMs = receivedAt
                    val events = records.map { record ->
                        val storedAt = stored[record.sequenceNumber]
                        EventRow(
                            seq = record.sequenceNumber,
                            tsMs = storedAt ?: receivedAt,
                            typeId = record.eventTypeId,
                            text = historyPresenter.describe(record, storedAt),
                        )
                    }
                    store.insertEvents(events)
                    // Sequence numbers compared as unsigned 32-bit values.
                    historyCursor = records.maxOf { it.sequenceNumber.toLong() and 0xFFFFFFFFL }.toInt()
                    val display = store.recentEvents(MAX_HISTORY_LINES).map { it.text }.filter { it.isNotBlank() }
                    val eventCount = store.countEvents()
                    // History lag: how long after the newest synced record happened it reached the app.
                    val lag = records.mapNotNull { stored[it.sequenceNumber] }.maxOrNull()?.let { ((receivedAt - it) / 1000).toInt().coerceAtLeast(0) }
                    // Lag example: the newest stored record 90,500 ms before receipt gives 90 s;
                    // with no stored timestamps it is null.
                    _state.update { it.copy(historyLines = display, eventsCount = eventCount, historyLag = lag) }
                    // The log line reports the batch size and the new cursor.
                    appendLog(appContext.getString(R.string.log_history_sync, records.size, historyCursor))
                } catch (e: Exception) {
                    // Labelled "Historia", as the failure branch below is, so both history
                    // failures read alike in the log.
                    noteReadFailure("Historia", e)
                }
            }
            .onFailure { e -> noteReadFailure("Historia", e) }
    }

    internal fun stopPolling() {
        // Both loops stop together; the handles are cleared so startPolling launches new ones.
        pollJob?.cancel()
        pollJob = null
        historyJob?.cancel()
        historyJob = null
    }

    internal fun scheduleRetry() {
        // Replaces any pending retry so at most one chain runs.
        retryJob?.cancel()
        retryJob = scope.launch {
            // Waits 30 s before checking, giving the manager time to settle after a disconnect.
            delay(RETRY_INTERVAL_MS)

            // Stale-link detection runs even when the pump is unreachable — it alarms about a
            // BROKEN LINK, not an unavailable pump. Uses wall clock.
            alerts.checkStaleLink(_state.value.glucoseAt?.toEpochMilli(), System.currentTimeMillis(), staleLinkTimeoutMin())

            // The state is re-read after the delay; a link that came back or a changed role ends
            // the chain.
            val cs = manager.connectionState.value
            if (isPaired() && !userDisconnected && appRole == AppRole.PRIMARY_PUMP &&
                (cs == ConnectionState.DISCONNECTED || cs == ConnectionState.AUTH_FAILED)
            ) {
                appendLog(appContext.getString(R.string.log_auto_reconnect))
                // After each reconnect attempt the retry rearms itself, so attempts repeat every
                // 30 s until a condition fails.
                manager.reconnectIfPaired()
                scheduleRetry()
            }
        }
    }

    /** Returns a UI reason without exposing fault enum. */
    internal fun faultText(fault: MedtronicConnectionFault): String = appContext.getString(
        when (fault) {
            MedtronicConnectionFault.PERIPHERAL_UNSUPPORTED -> R.string.fault_peripheral_unsupported
            MedtronicConnectionFault.ADVERTISE_FAILED -> R.string.fault_advertise_failed
            MedtronicConnectionFault.HANDSHAKE_TIMEOUT -> R.string.fault_handshake_timeout
            MedtronicConnectionFault.AUTH_FAILED -> R.string.fault_auth_failed
            MedtronicConnectionFault.PAIRING_FAILED -> R.string.fault_pairing_failed
            MedtronicConnectionFault.BOUND_ELSEWHERE_SUSPECTED -> R.string.fault_bound_elsewhere
            MedtronicConnectionFault.PAIRING_TIMEOUT -> R.string.fault_pairing_timeout
        },
    )

    /** Readable read failure → log + banner. */
    private fun noteReadFailure(what: String, e: Throwable) {
        // The log keeps the message or, without one, the exception class name.
        appendLog("$what: ${e.message ?: e::class.simpleName}")
        // The banner text starts with the read's label; noteSensorNotReady relies on the "CGM"
        // prefix to clear CGM errors.
        _state.update { it.copy(lastError = "$what: ${e.message ?: appContext.getString(R.string.read_error)}") }
    }

    /** Uploads the diagnostic log in the background, best effort, at most every 10 minutes. */
    internal fun maybeUploadDiagnostics() {
        // Opt-in diagnostics go sealed to their own endpoint, whatever the sync server.
        if (_state.value.diagnosticsUpload) scope.launch { uploadOptInDiagnostics() }
        // Throttled uploads need a non-blank sync server URL.
        val url = syncServerUrl ?: return
        if (url.isBlank()) return
        val now = System.currentTimeMillis()
        // Example: an upload at 12:00:00 blocks further ones until 12:10:00.
        if (now - lastDiagUploadAt < 10 * 60_000L) return
        // The timestamp is set before the upload starts, so a failed upload still counts against
        // the 10-minute limit.
        lastDiagUploadAt = now
        scope.launch { TelemetryUploader.uploadDiagnosticReport(appContext, url, familyCode, _state.value.log) }
    }

    /** The app log and logcat lines past their watermarks, sealed; the watermarks move once they are taken. */
    private suspend fun uploadOptInDiagnostics() {
        // Only lines past the stored cursors are taken, so each upload holds the new part of the
        // log and logcat.
        val appLines = DiagnosticsUploader.deltaAppLog(_state.value.log.lines(), DiagnosticsUploader.appLogCursor(appContext))
        val logcat = DiagnosticsUploader.deltaLogcat(LogExport.collectLogcat(), DiagnosticsUploader.logcatCursor(appContext))
        // The cursors move only after a successful upload, so a failed attempt sends the same
        // lines again next time.
        if (!DiagnosticsUploader.upload(appContext, appLines.joinToString("\n"), logcat)) return
        // Blank lines are skipped when choosing the new cursor line.
        appLines.lastOrNull { it.isNotBlank() }?.let { DiagnosticsUploader.setAppLogCursor(appContext, it) }
        logcat.lastOrNull { it.isNotBlank() }?.let { DiagnosticsUploader.setLogcatCursor(appContext, it) }
    }

    /** Sensor TEMPORARILY unavailable: state for the UI + ONE single log line (not on every poll). */
    private fun noteSensorNotReady(e: SensorNotReadyException) {
        // The banner shows phase and remaining minutes; a CGM read error is dropped in favour of
        // it, while other errors stay.
        _state.update {
            it.copy(
                sensorUpdating = true,
                sensorPhase = e.phase,
                sensorRemainingMinutes = e.remainingMinutes,
                // a CGM read error gives way to the "updating" banner; other errors stay
                lastError = if (it.lastError?.startsWith("CGM") == true) null else it.lastError,
            )
        }
        // The flag keeps this to one log line per not-ready episode, though the poll hits it every
        // 15 s.
        if (!sensorNotReadyLogged) {
            sensorNotReadyLogged = true
            appendLog(
                appContext.getString(R.string.log_sensor_updating) +
                    " (${e.phase.name}, remaining=${e.remainingMinutes ?: "?"} min)",
            )
        }
    }

    /** The sensor responds again — clear the “updating” banner and log a single line. */
    private fun noteSensorReady() {
        // Returning the same state when the banner is not shown leaves the StateFlow unchanged, so
        // nothing is emitted on ordinary reads.
        _state.update { s ->
            if (!s.sensorUpdating) s
            else s.copy(
                sensorUpdating = false,
                sensorPhase = SensorPhase.UNKNOWN,
                sensorRemainingMinutes = null,
            )
        }
        // The ready line is logged only after a not-ready line, pairing the two.
        if (sensorNotReadyLogged) {
            sensorNotReadyLogged = false
            appendLog(appContext.getString(R.string.log_sensor_ready))
        }
    }

    internal fun appendLog(line: String) {
        // Runs inside update, so concurrent appends from several coroutines do not drop lines.
        _state.update {
            // trim removes the leading newline when the log was empty and any trailing whitespace.
            val merged = (it.log + "\n" + line).trim()
            // The log is capped at 6000 characters, keeping the newest; a cut may start mid-line.
            it.copy(log = if (merged.length > 6000) merged.takeLast(6000) else merged)
        }
    }

    // --- Family account, E2E keys and guardian sharing (FamilyApi) ----------------------

    // Prefs in ui_settings: family_api_url (server base; blank → FamilyApi.DEFAULT_BASE),
    // family_token/family_email (the signed-in account), family_session (FamilySession.encode)
    // and family_pending ("familyId\npublic\nprivate": a guardian's HPKE keys until its wrapped
    // family key arrives).
    @Volatile private var familySession: FamilySession? =
        FamilySession.decode(prefs().getString("family_session", null))
    /**
     * Held in memory only, so after a restart the next reading is posted again.
     */
    @Volatile private var lastSharedReadingMs = 0L
    private var guardianJob: Job? = null
    /**
     * Sent with registration to record which consent text the user accepted.
     */
    private val familyConsentVersion = "1"

    /**
     * Runs after the first init block and the property initializers above it, in declaration
     * order, so familySession is already decoded here.
     */
    init {
        // The signed-in account, its family role and a guardian's pending key QR survive restarts.
        _state.update {
            // A guardian still waiting for its key has no session, so its role is derived from the
            // pending entry and its key QR is rebuilt from the pending public key.
            it.copy(
                familyLinked = familyToken() != null,
                familyEmail = prefs().getString("family_email", null),
                familyRole = familySession?.role?.name ?: familyPending()?.let { "GUARDIAN" },
                familyGuardianKeyQr = familyPending()?.let { p -> FamilyApi.GUARDIAN_KEY_PREFIX + p[1] },
            )
        }
        // Starts the guardian loop only if a guardian session or pending keys exist; otherwise it
        // returns.
        startGuardianSync()
    }

    /**
     * A new client per call reads the base URL each time, so a changed URL applies to the next
     * request.
     */
    private fun familyApi() = FamilyApi(
        prefs().getString("family_api_url", null)?.takeIf { it.isNotBlank() }
            ?: FamilyApi.DEFAULT_BASE,
    )

    private fun familyToken(): String? = prefs().getString("family_token", null)

    /**
     * Exactly three newline-separated parts (family id, public key, private key) are required;
     * anything else counts as no pending entry.
     */
    private fun familyPending(): List<String>? =
        prefs().getString("family_pending", null)?.split('\n')?.takeIf { it.size == 3 }

    /**
     * Owner-only actions below return early when this is null.
     */
    private fun familyOwner() = familySession?.takeIf { it.role == FamilySession.Role.OWNER }

    private fun familyJson(body: String) = org.json.JSONObject(body)

    /** Runs [block] on the IO scope with familyBusy set; an exception becomes familyMessage. */
    private fun familyCall(block: suspend () -> Unit) {
        // Message and delete-failure text are cleared first so a stale result is not shown during
        // the new call.
        _state.update { it.copy(familyBusy = true, familyMessage = null, familyDeleteFailure = null) }
        scope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Any exception from the block becomes a generic error message naming its class.
                familyMessage(R.string.family_msg_error, e.javaClass.simpleName)
            } finally {
                // finally clears the busy flag whether the block returned, failed or returned
                // early.
                _state.update { it.copy(familyBusy = false) }
            }
        }
    }

    private fun familyMessage(res: Int, vararg args: Any) {
        _state.update { it.copy(familyMessage = appContext.getString(res, *args)) }
    }

    /** Status 0 (no response) reads as no connection; any other failure as [res] or its status. */
    private fun familyFailed(r: FamilyApi.Response, res: Int? = null) {
        // Status 0 means no response; otherwise a given resource wins over the numeric status.
        when {
            r.status == 0 -> familyMessage(R.string.family_msg_no_connection)
            res != null -> familyMessage(res)
            else -> familyMessage(R.string.family_msg_error, r.status.toString())
        }
    }

    private fun saveFamilySession(s: FamilySession?) {
        familySession = s
        // Writing null for a key removes it from SharedPreferences, so signing out deletes the
        // stored session.
        prefs().edit().putString("family_session", s?.encode()).apply()
        _state.update { it.copy(familyRole = s?.role?.name) }
    }

    /** Stores the bearer token of a sign-in or verification; another account's session is dropped. */
    private fun familySignedIn(email: String, body: String) {
        // The token comes from the JSON body; a missing field throws, which familyCall reports.
        val token = familyJson(body).getString("token")
        prefs().edit().putString("family_token", token).putString("family_email", email).apply()
        // The old session is kept, with the new token, only if it belongs to the same email; a
        // different account starts with no session.
        saveFamilySession(familySession?.takeIf { it.email == email }?.copy(token = token))
        _state.update { it.copy(familyLinked = true, familyEmail = email, familyPendingEmail = null) }
    }

    fun familySignIn(email: String, password: String, isRegister: Boolean) = familyCall {
        // Registration ends at the code screen; the token arrives later through familyVerifyCode.
        val api = familyApi()
        if (isRegister) {
            val r = api.register(email, password, familyConsentVersion)
            // The code screen follows; the code comes by mail.
            if (r.ok) _state.update { it.copy(familyPendingEmail = email) } else familyFailed(r)
            return@familyCall
        }
        val r = api.login(email, password)
        when {
            // A login refused for an unverified email, detected by the quoted code in the body,
            // goes to the code screen instead of an error.
            r.ok -> familySignedIn(email, r.body)
            "\"email_not_verified\"" in r.body -> _state.update { it.copy(familyPendingEmail = email) }
            else -> familyFailed(r, R.string.family_msg_sign_in_failed)
        }
    }

    fun familyVerifyCode(email: String, code: String) = familyCall {
        // Verification also signs in, reusing familySignedIn with the returned token.
        val r = familyApi().verifyEmail(email, code)
        if (r.ok) familySignedIn(email, r.body) else familyFailed(r, R.string.family_msg_code_wrong)
    }

    fun familyResendCode(email: String) = familyCall {
        // Success and failure both end as a message; no state besides familyMessage changes.
        val r = familyApi().resendVerification(email)
        if (r.ok) familyMessage(R.string.family_msg_code_resent) else familyFailed(r)
    }

    fun familyForgotPassword(email: String) = familyCall {
        // Success opens the reset-code screen for that email.
        val r = familyApi().forgotPassword(email)
        if (r.ok) _state.update { it.copy(familyResetPendingEmail = email) } else familyFailed(r)
    }

    fun familyResetPassword(email: String, code: String, newPassword: String) = familyCall {
        // A wrong code keeps the reset screen open; success closes it and confirms.
        val r = familyApi().resetPassword(email, code, newPassword)
        if (!r.ok) return@familyCall familyFailed(r, R.string.family_msg_code_wrong)
        _state.update { it.copy(familyResetPendingEmail = null) }
        familyMessage(R.string.family_msg_password_changed)
    }

    fun familyCancelReset() {
        // Leaves the reset screen without any server call.
        _state.update { it.copy(familyResetPendingEmail = null) }
    }

    /** Creates the family with a fresh keyring; only its key id goes to the server. */
    fun familyCreate() = familyCall {
        // Requires a signed-in account; the keyring's secrets stay on this install.
        val token = familyToken() ?: return@familyCall familyMessage(R.string.family_msg_sign_in_first)
        val email = prefs().getString("family_email", null).orEmpty()
        val keyring = FamilyCrypto.createKeyring()
        // The server answers with the new family's id, which becomes part of the owner session.
        val r = familyApi().createFamily(token, email, keyring.keyId)
        if (!r.ok) return@familyCall familyFailed(r)
        saveFamilySession(
            FamilySession(
                token, email, familyJson(r.body).getString("id"),
                FamilySession.Role.OWNER, keyring,
            ),
        )
    }

    /** Forgets the account, the family key and the guardian readings on this install. */
    fun familySignOut() {
        // The guardian loop is stopped first so it cannot write readings after they are cleared.
        guardianJob?.cancel()
        prefs().edit().remove("family_token").remove("family_email").remove("family_pending").apply()
        saveFamilySession(null)
        scope.launch { store.clearGuardianReadings() }
        // UNKNOWN with no time and 0 minutes resets any patient-offline alarm from the old
        // account.
        alerts.checkPatientOffline(OfflinePolicy.Status.UNKNOWN, null, 0L)
        _state.update {
            it.copy(
                familyLinked = false, familyEmail = null, familyInviteQr = null, familyGuardianKeyQr = null,
                familyMessage = null, familyPendingEmail = null, familyResetPendingEmail = null,
                familyGuardians = emptyList(), familyRecoveryCode = null, patientFreshness = null,
                patientLastReadingMs = null,
            )
        }
    }

    fun deleteFamilyAccount(password: String) {
        // A password rejected by the local check returns before any network call and sets no
        // message.
        if (AccountDeletion.passwordProblem(password) != null) return
        familyCall {
            // Without a token nothing is sent; familyCall still clears the busy flag.
            val token = familyToken() ?: return@familyCall
            val r = familyApi().deleteAccount(token, password)
            // A null failure means the server deleted the account, so local sign-out follows.
            val failure = AccountDeletion.failure(r.status, r.body)
            if (failure == null) {
                familySignOut()
                return@familyCall familyMessage(R.string.family_msg_account_deleted)
            }
            // Each failure kind maps to its own text in familyDeleteFailure, not familyMessage.
            val res = when (failure) {
                AccountDeletion.Failure.WRONG_PASSWORD -> R.string.family_delete_error_password
                AccountDeletion.Failure.RATE_LIMITED -> R.string.family_delete_error_rate_limited
                AccountDeletion.Failure.NO_CONNECTION -> R.string.family_msg_no_connection
                AccountDeletion.Failure.GENERIC -> R.string.family_delete_error_generic
            }
            _state.update { it.copy(familyDeleteFailure = appContext.getString(res)) }
        }
    }

    /** The owner's invite, shown as the MGLINV: QR text. */
    fun familyStartGuardian() = familyCall {
        // Owner only; the QR text is the invite prefix plus the server's invite token.
        val s = familyOwner() ?: return@familyCall
        val r = familyApi().createInvite(s.token, s.familyId)
        if (!r.ok) return@familyCall familyFailed(r)
        val invite = FamilyApi.INVITE_PREFIX + familyJson(r.body).getString("token")
        _state.update { it.copy(familyInviteQr = invite) }
    }

    fun familyLoadGuardians() = familyCall { loadFamilyGuardians() }

    /**
     * Runs on the caller's thread; it is also called after a revoke and after a guardian is added.
     */
    private fun loadFamilyGuardians() {
        val s = familyOwner() ?: return
        val r = familyApi().guardians(s.token, s.familyId)
        if (!r.ok) return familyFailed(r)
        val list = familyJson(r.body).getJSONArray("guardians")
        // Each guardian's id, key id and creation time come from the JSON array; a missing field
        // throws and familyCall reports it.
        val guardians = (0 until list.length()).map { i ->
            val g = list.getJSONObject(i)
            FamilyGuardianInfo(g.getString("id"), g.getString("keyId"), g.getLong("createdAt"))
        }
        _state.update { it.copy(familyGuardians = guardians) }
    }

    fun familyRevokeGuardian(guardianId: String) = familyCall {
        // The list is reloaded after a successful removal so the screen drops the guardian.
        val s = familyOwner() ?: return@familyCall
        val r = familyApi().removeGuardian(s.token, s.familyId, guardianId)
        if (r.ok) loadFamilyGuardians() else familyFailed(r)
    }

    /** The owner's family data key as a recovery code. */
    fun familyShowRecoveryCode() {
        // Encodes the owner's raw family data key; anyone with this code can rebuild the keyring
        // in familyRestoreFromRecovery.
        val s = familyOwner() ?: return
        _state.update { it.copy(familyRecoveryCode = RecoveryCode.encodeBytes(s.keyring.dataKey)) }
    }

    /** Rebuilds the owner's keyring on this install from a recovery code and the account's family. */
    fun familyRestoreFromRecovery(code: String) = familyCall {
        // Needs a signed-in account, since the family is looked up on the server.
        val token = familyToken() ?: return@familyCall familyMessage(R.string.family_msg_sign_in_first)
        // A code that does not decode to DATA_KEY_BYTES bytes gives the invalid-code message.
        val dataKey = runCatching {
            RecoveryCode.decodeBytes(code, FamilyCrypto.DATA_KEY_BYTES)
        }.getOrNull() ?: return@familyCall familyMessage(R.string.family_msg_recovery_invalid)
        val r = familyApi().listFamilies(token)
        if (!r.ok) return@familyCall familyFailed(r)
        val families = familyJson(r.body).getJSONArray("families")
        // The first family in which this account is OWNER is restored; none gives the no-family
        // message.
        val family = (0 until families.length()).map { families.getJSONObject(it) }
            .firstOrNull { it.getString("role") == "OWNER" } ?: return@familyCall familyMessage(R.string.family_msg_no_family)
        // A new HPKE key pair is made here, since the recovery code carries only the data key.
        val (publicKey, privateKey) = FamilyCrypto.newHpkeKeyPair()
        saveFamilySession(
            FamilySession(
                token, prefs().getString("family_email", null).orEmpty(), family.getString("id"),
                FamilySession.Role.OWNER,
                FamilyKeyring(family.getString("activeKeyId"), dataKey, privateKey, publicKey),
            ),
        )
        familyMessage(R.string.family_msg_restored)
    }

    /** Hides the shown invite and recovery code and the message. */
    fun familyClearInviteQr() {
        // Clears the invite, the recovery code and the message together.
        _state.update { it.copy(familyInviteQr = null, familyRecoveryCode = null, familyMessage = null) }
    }

    fun familyClearGuardianKeyQr() {
        // Hides the guardian's key QR without touching the pending keys.
        _state.update { it.copy(familyGuardianKeyQr = null) }
    }

    /**
     * Guardian side of an MGLINV: scan: joins the family with a fresh HPKE key pair and shows its
     * public key as the MGLKEY: QR for the owner; the sync loop then waits for the wrapped key.
     */
    fun familyAcceptInvite(token: String) = familyCall {
        // Needs a signed-in account; the invite token comes from the scanned QR.
        val auth = familyToken() ?: return@familyCall familyMessage(R.string.family_msg_sign_in_first)
        val (publicKey, privateKey) = FamilyCrypto.newHpkeKeyPair()
        val publicB64 = FamilySession.b64(publicKey)
        // It joins with no wrapped key yet; its public key reaches the owner by the MGLKEY: QR.
        val r = familyApi().acceptInvite(auth, token, "", "")
        if (!r.ok) return@familyCall familyFailed(r, R.string.family_code_invalid)
        val familyId = familyJson(r.body).getString("familyId")
        // The pending entry keeps family id, public key and private key until guardianSyncOnce
        // finds the wrapped key.
        val pending = listOf(familyId, publicB64, FamilySession.b64(privateKey))
        prefs().edit().putString("family_pending", pending.joinToString("\n")).apply()
        _state.update {
            it.copy(familyRole = "GUARDIAN", familyGuardianKeyQr = FamilyApi.GUARDIAN_KEY_PREFIX + publicB64)
        }
        familyMessage(R.string.family_msg_show_key)
        // Starts the guardian loop, which now sees the pending entry and begins checking for the
        // wrapped key.
        startGuardianSync()
    }

    /**
     * Owner side of an MGLKEY: scan: wraps the family key for that guardian's public key and
     * completes the invite shown (the same accept call, sent by the owner, carries the wrapped key).
     */
    fun familyProvideGuardianKey(payload: String) = familyCall {
        // Needs an owner session and an invite still shown; otherwise it reports an invalid code.
        val s = familyOwner() ?: return@familyCall familyMessage(R.string.family_code_invalid)
        val invite = _state.value.familyInviteQr?.removePrefix(FamilyApi.INVITE_PREFIX)
            ?: return@familyCall familyMessage(R.string.family_code_invalid)
        // The payload is the guardian's base64 public key; bad base64 or a key that cannot seal
        // the data key gives the invalid-code message.
        val wrapped = runCatching {
            FamilyCrypto.sealDataKey(
                java.util.Base64.getDecoder().decode(payload.trim()), s.keyring.dataKey, s.keyring.keyId,
            )
        }.getOrNull() ?: return@familyCall familyMessage(R.string.family_code_invalid)
        // Sends the wrapped key through the same invite token the guardian accepted.
        val r = familyApi().acceptInvite(s.token, invite, wrapped.keyId, wrapped.ciphertextB64)
        if (!r.ok) return@familyCall familyFailed(r)
        // The invite QR is hidden once used, and the guardian list is reloaded.
        _state.update { it.copy(familyInviteQr = null) }
        familyMessage(R.string.family_msg_guardian_added)
        loadFamilyGuardians()
    }

    /** Called from onCgm: a new reading, encrypted with the family key, goes to the family server. */
    private fun familyShareReading(mgDl: Int, trend: CgmTrend, atMs: Long) {
        // Owner installs only; guardians and accounts without a family return here.
        val s = familyOwner() ?: return
        // The poll loop reports the same reading on every tick; only a newer one is posted.
        if (!shareReadingsEnabled || atMs <= lastSharedReadingMs) return
        // The time is recorded before the upload launches, so the next tick sees it even if the
        // post is still running.
        lastSharedReadingMs = atMs
        scope.launch {
            val plain = org.json.JSONObject().put("mgDl", mgDl).put("trend", trend.name).put("atMs", atMs)
            // The reading's timestamp as a string serves as the envelope's reading id, and the
            // same timestamp is passed as its time.
            val envelope = FamilyCrypto.encrypt(
                s.keyring, plain.toString().toByteArray(Charsets.UTF_8), atMs.toString(), atMs,
            )
            val r = familyApi().postReading(s.token, s.familyId, envelope)
            // Failures are logged with the status and at most 80 characters of the body; the
            // reading is not retried.
            if (!r.ok) appendLog("Family: ${r.status} ${r.body.take(80)}")
        }
    }

    /** A guardian (or one waiting for its key) polls the family server every 30 s. */
    private fun startGuardianSync() {
        // A running loop is kept; this is called at init and after accepting an invite.
        if (guardianJob?.isActive == true) return
        if (familySession?.role != FamilySession.Role.GUARDIAN && familyPending() == null) return
        guardianJob = scope.launch {
            while (isActive) {
                // One failed pass is logged by exception class and the loop goes on after 30 s.
                runCatching { guardianSyncOnce() }.onFailure { appendLog("Family: ${it.javaClass.simpleName}") }
                delay(COMPANION_POLL_INTERVAL_MS)
            }
        }
    }

    private fun guardianSyncOnce() {
        // Without a token the pass does nothing, including the freshness update.
        val token = familyToken() ?: return
        val api = familyApi()
        val pending = familyPending()
        // Phase one finishes a pending join: the wrapped key on this family's membership is opened
        // with the pending private key.
        if (familySession == null && pending != null) {
            // The owner's accept puts the wrapped family key on this membership.
            val r = api.listFamilies(token)
            if (!r.ok) return
            val families = familyJson(r.body).getJSONArray("families")
            val wrapped = (0 until families.length()).map { families.getJSONObject(it) }
                .firstOrNull { it.getString("id") == pending[0] }?.optJSONObject("wrappedKey") ?: return
            val privateKey = FamilySession.fromBase64(pending[2], "hpkePrivateKey")
            val keyId = wrapped.getString("keyId")
            // The data key is unwrapped with the private key kept in the pending entry since the
            // join.
            val dataKey = FamilyCrypto.openDataKey(
                privateKey, WrappedKey(keyId, wrapped.getString("ciphertext")),
            )
            val keyring = FamilyKeyring(
                keyId, dataKey, privateKey, FamilySession.fromBase64(pending[1], "hpkePublicKey"),
            )
            // The full guardian session is saved before the pending entry is removed, so a crash
            // in between leaves the pending entry for the next pass.
            saveFamilySession(
                FamilySession(
                    token, prefs().getString("family_email", null).orEmpty(), pending[0],
                    FamilySession.Role.GUARDIAN, keyring,
                ),
            )
            prefs().edit().remove("family_pending").apply()
            _state.update { it.copy(familyGuardianKeyQr = null) }
            familyMessage(R.string.family_msg_linked)
        }
        // Phase two runs only for a guardian session, including one completed just above.
        val s = familySession?.takeIf { it.role == FamilySession.Role.GUARDIAN } ?: return
        do {
            // Readings since the newest one stored, 50 per page.
            val since = store.queryGuardianReadings(1).firstOrNull()?.tsMs ?: 0L
            val r = api.getReadings(token, s.familyId, since)
            // A failed page ends paging, but the freshness update below still runs.
            if (!r.ok) break
            val list = familyJson(r.body).getJSONArray("readings")
            for (i in 0 until list.length()) {
                val e = list.getJSONObject(i)
                val envelope = ReadingEnvelope(
                    e.getString("keyId"), e.getString("ciphertext"), e.getString("nonce"),
                    e.getString("readingId"), e.getLong("createdAt"),
                )
                // Each envelope is decrypted with the family keyring; a failure throws and ends
                // the pass through the loop's runCatching.
                val plain = FamilyCrypto.decrypt(s.keyring, envelope)
                val reading = familyJson(String(plain, Charsets.UTF_8))
                val mgDl = reading.getInt("mgDl")
                val atMs = reading.getLong("atMs")
                // Guardian readings are stored apart, tagged with the family id; the trend is
                // stored as the text received.
                store.insertGuardianReading(atMs, mgDl, reading.optString("trend"), null, s.familyId)
                // A companion install shows the patient's reading as its own.
                if (appRole == AppRole.FAMILY_COMPANION) {
                    val trend = runCatching { CgmTrend.valueOf(reading.getString("trend")) }.getOrDefault(CgmTrend.FLAT)
                    acceptRemoteReading(mgDl, trend, atMs)
                }
            }
        } while (list.length() == 50)
        // Freshness uses the newest stored guardian reading and the warning minutes from the
        // state.
        val last = store.queryGuardianReadings(1).firstOrNull()?.tsMs
        val minutes = _state.value.offlineWarningMinutes
        val status = OfflinePolicy.status(last, System.currentTimeMillis(), minutes)
        _state.update { it.copy(patientFreshness = status, patientLastReadingMs = last) }
        alerts.checkPatientOffline(status, last, minutes)
    }

    // --- Thresholds persistence ---------------------------------------------------

    private fun prefs(): SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Defaults when nothing is stored: low 70, high 180, urgent low 55, urgent high 250 mg/dL.
     */
    private fun loadThresholds(): Thresholds {
        val p = prefs()
        return Thresholds(
            low = p.getInt("low", 70),
            high = p.getInt("high", 180),
            urgentLow = p.getInt("urgentLow", 55),
            urgentHigh = p.getInt("urgentHigh", 250),
        )
    }

    private fun saveThresholds(t: Thresholds) {
        // All four values go in one edit so they are saved together.
        prefs().edit()
            .putInt("low", t.low).putInt("high", t.high)
            .putInt("urgentLow", t.urgentLow).putInt("urgentHigh", t.urgentHigh)
            .apply()
    }

    private fun loadUnit(): GlucoseUnit {
        val raw = prefs().getString("unit", "mgdl")
        // Any stored value other than "mmol", including a missing one, means mg/dL.
        return if (raw == "mmol") GlucoseUnit.MMOL else GlucoseUnit.MGDL
    }

    private fun saveUnit(u: GlucoseUnit) {
        // The two strings here are the only values loadUnit tells apart.
        prefs().edit().putString("unit", if (u == GlucoseUnit.MMOL) "mmol" else "mgdl").apply()
    }

    /**
     * Null means no language choice, which setLanguage maps to the system locale.
     */
    private fun loadLanguage(): String? = prefs().getString("language", null)

    private fun saveLanguage(tag: String?) {
        // A null tag removes the pref, so loadLanguage returns null again.
        prefs().edit().putString("language", tag).apply()
    }

    // --- Alarm/sensor/family settings persistence ---

    private fun loadDeviceAlarms() {
        // Loads every alarm, family and feature setting into the fields, pushes the alert settings
        // to the alert manager, then mirrors everything into the UI state in one update.
        val p = prefs()
        // Stored values are clamped again, so an out-of-range pref cannot reach the alarm checks.
        reservoirWarnThresholdIu = ReservoirSensorAlarms.coerceReservoirThreshold(
            p.getFloat(PREF_RESERVOIR_THRESHOLD_IU, 20.0f).toDouble(),
        )
        sensorMaxAgeHours = ReservoirSensorAlarms.coerceSensorMaxAgeHours(
            p.getFloat(PREF_SENSOR_MAX_AGE_HOURS, 168.0f).toDouble(),
        )
        staleLinkTimeoutMinRaw = ReservoirSensorAlarms.coerceStaleLinkTimeout(
            p.getLong(PREF_STALE_LINK_TIMEOUT_MIN, ReservoirSensorAlarms.DEFAULT_STALE_LINK_TIMEOUT_MIN),
        )
        // Family telemetry: sharing defaults to on; the Family Code is a random code,
        // generated once.
        shareReadingsEnabled = p.getBoolean(PREF_SHARE_READINGS, true)
        // A blank stored URL reads as null, matching setSyncServerUrl.
        syncServerUrl = p.getString(PREF_SYNC_SERVER_URL, null)?.takeIf { it.isNotBlank() }
        // A blank or missing code is replaced by a new random one and stored, so later loads keep
        // the same code.
        var code = p.getString(PREF_FAMILY_CODE, null)
        if (code.isNullOrBlank()) {
            code = newFamilyCode()
            p.edit().putString(PREF_FAMILY_CODE, code).apply()
        }
        familyCode = code
        // An unknown stored role name makes valueOf throw, and the catch falls back to
        // PRIMARY_PUMP.
        appRole = try { AppRole.valueOf(p.getString(PREF_APP_ROLE, AppRole.PRIMARY_PUMP.name) ?: AppRole.PRIMARY_PUMP.name) } catch (_: Exception) { AppRole.PRIMARY_PUMP }
        // Same 1..60 clamp as setAlertRepeatMin.
        alertRepeatMin = p.getLong(PREF_ALERT_REPEAT_MIN, 5L).coerceIn(1L, 60L)
        silentAlertsEnabled = p.getBoolean(PREF_SILENT_ALERTS, false)
        showPrediction = p.getBoolean(PREF_SHOW_PREDICTION, false)
        insulinSensitivityMgDlPerUnit = p
            .getFloat(PREF_INSULIN_SENSITIVITY, 40.0f)
            .toDouble().coerceIn(GlucoseForecast.MIN_INSULIN_SENSITIVITY, GlucoseForecast.MAX_INSULIN_SENSITIVITY)
        // The alert manager does not read prefs here, so both settings are pushed to it on every
        // load.
        alerts.setRepeatInterval(alertRepeatMin)
        alerts.setSilentAlerts(silentAlertsEnabled)
        predictiveAlertsEnabled = p.getBoolean(PREF_PREDICTIVE_ALERTS, true)
        offlineWarningMinutes = p.getLong(PREF_OFFLINE_WARNING_MIN, OfflinePolicy.DEFAULT_WARNING_MINUTES)
        // Read here because init checks it right after this call to restart the demo pump.
        virtualPumpEnabled = p.getBoolean(PREF_VIRTUAL_PUMP, false)
        // Fields that have no member variable (daily summary, backup schedule, sensor model,
        // Nightscout) go straight from prefs into the state.
        _state.update {
            it.copy(
                reservoirThresholdIu = reservoirWarnThresholdIu,
                sensorMaxAgeHours = sensorMaxAgeHours,
                staleLinkMinutes = staleLinkTimeoutMinRaw,
                shareReadings = shareReadingsEnabled,
                appRole = appRole,
                alertRepeatMinutes = alertRepeatMin,
                silentAlerts = silentAlertsEnabled,
                predictionEnabled = showPrediction,
                insulinSensitivity = insulinSensitivityMgDlPerUnit,
                predictiveAlerts = predictiveAlertsEnabled,
                offlineWarningMinutes = offlineWarningMinutes,
                dailySummaryEnabled = p.getBoolean(PREF_DAILY_SUMMARY, false),
                backupScheduleEnabled = p.getBoolean(PREF_BACKUP_SCHEDULE, false),
                backupHour = p.getInt(PREF_BACKUP_HOUR, 3),
                sensorModel = runCatching { SensorModel.valueOf(p.getString(PREF_SENSOR_MODEL, null)!!) }.getOrDefault(SensorModel.UNSET),
                experimentalSensorTools = p.getBoolean(PREF_EXPERIMENTAL_SENSOR_TOOLS, false),
                diagnosticsUpload = p.getBoolean(PREF_DIAGNOSTICS_UPLOAD, true),
                forceLiteRendering = RenderProfile.isForceLite(appContext),
                nightscoutUrl = p.getString(PREF_NIGHTSCOUT_URL, null),
                nightscoutApiSecret = p.getString(PREF_NIGHTSCOUT_SECRET, null),
                nightscoutEnabled = p.getBoolean(PREF_NIGHTSCOUT_ENABLED, false),
            )
        }
    }

    /**
     * Pref keys and timing constants used across the controller; the family prefs use literal keys
     * instead.
     */
    private companion object {
        const val CHART_LOG = "MGlycemiaChart"
        /**
         * Name of the SharedPreferences file that holds all the settings and family data above.
         */
        const val PREFS = "ui_settings"
        /**
         * Cap on history lines shown in the UI and read back from the store.
         */
        const val MAX_HISTORY_LINES = 80
        const val PREF_RESERVOIR_THRESHOLD_IU = "reservoir_threshold_iu"
        const val PREF_SENSOR_MAX_AGE_HOURS = "sensor_max_age_hours"
        const val PREF_STALE_LINK_TIMEOUT_MIN = "stale_link_timeout_min"
        const val PREF_SHARE_READINGS = "share_readings"
        const val PREF_SYNC_SERVER_URL = "sync_server_url"
        const val PREF_FAMILY_CODE = "family_code"
        const val PREF_ALERT_REPEAT_MIN = "alert_repeat_min"
        const val PREF_APP_ROLE = "app_role"
        const val PREF_SHOW_PREDICTION = "show_prediction"
        const val PREF_INSULIN_SENSITIVITY = "insulin_sensitivity"
        /**
         * Shared by the companion server loop and the guardian sync loop.
         */
        const val COMPANION_POLL_INTERVAL_MS = 30_000L
        const val PREF_SILENT_ALERTS = "silent_alerts"
        const val PREF_PREDICTIVE_ALERTS = "predictive_alerts"
        const val PREF_OFFLINE_WARNING_MIN = "offline_warning_min"
        const val PREF_DAILY_SUMMARY = "daily_summary"
        const val PREF_BACKUP_SCHEDULE = "backup_schedule"
        const val PREF_BACKUP_HOUR = "backup_hour"
        const val PREF_SENSOR_MODEL = "sensor_model"
        const val PREF_EXPERIMENTAL_SENSOR_TOOLS = "experimental_sensor_tools"
        const val PREF_DIAGNOSTICS_UPLOAD = "diagnostics_upload"
        const val PREF_VIRTUAL_PUMP = "virtual_pump"
        const val PREF_VIRTUAL_SESSION_START = "virtual_session_start"
        const val PREF_NIGHTSCOUT_URL = "nightscout_url"
        const val PREF_NIGHTSCOUT_SECRET = "nightscout_api_secret"
        const val PREF_NIGHTSCOUT_ENABLED = "nightscout_enabled"
        /**
         * One pump read tick, also the check interval of the virtual pump loop.
         */
        const val POLL_INTERVAL_MS = 15_000L
        /**
         * Delay between the start of polling and the first history sync.
         */
        const val HISTORY_SETTLE_MS = 8_000L
        /**
         * History sync period while connected.
         */
        const val HISTORY_INTERVAL_MS = 60_000L
        // Reconnect retry + live-edge tolerance for releasing a pinned chart.
        const val RETRY_INTERVAL_MS = 30_000L
        /**
         * A pinned chart end within 2 minutes of now counts as the live edge.
         */
        const val LIVE_EDGE_TOLERANCE_MS = 120_000L
        // Chart span is capped at 365 days.
        const val MAX_CHART_SPAN_MS = PumpUiState.WINDOW_1Y
    }
}
