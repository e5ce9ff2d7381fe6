/*
 * Hosts the app's single Compose dashboard and connects its UI callbacks to the shared
 * PumpController taken from the application object. Controller state flows into the screen through
 * a deduplicated StateFlow, and each user action goes back through a DashboardActions bundle that
 * calls the controller or one of the activity's own dialogs, pickers and exports. Slow work such
 * as backups, imports, exports, update checks and downloads runs in uiScope and switches to
 * Dispatchers.IO for the heavy part, then writes its outcome into snapshot-state fields that the
 * Compose tree reads. Tab choice and chart viewport are saved across recreation, and the
 * foreground service is started only after the risk notice has been accepted and the Bluetooth
 * grants exist.
 */
package pl.elbenex.mglycemia

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.Settings
import android.widget.TextView
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.journeyapps.barcodescanner.ScanContract
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.elbenex.mglycemia.core.diagnostics.FeedbackMail
import pl.elbenex.mglycemia.ui.ChartViewportSnapshot
import pl.elbenex.mglycemia.ui.DashboardActions
import pl.elbenex.mglycemia.ui.ModernDashboardScreen
import pl.elbenex.mglycemia.ui.UpdateUiState
import pl.elbenex.mglycemia.ui.components.AppTab
import pl.elbenex.mglycemia.ui.components.BedsideModeOverlay
import pl.elbenex.mglycemia.ui.components.RiskNotice
import pl.elbenex.mglycemia.ui.components.RiskNoticeDialog
import pl.elbenex.mglycemia.ui.onboarding.FirstRunWizard
import pl.elbenex.mglycemia.ui.onboarding.OnboardingPrefs
import pl.elbenex.mglycemia.ui.restore.RestorePreviewDialog
import pl.elbenex.mglycemia.ui.theme.RenderProfile
import pl.elbenex.mglycemia.ui.theme.ThemePrefs

/**
 * Главный Activity. Тонкая обёртка:
 *  - получает состояние из PumpController (StateFlow),
 *  - проверяет и запрашивает runtime-разрешения BLE,
 *  - запускает PumpForegroundService,
 *  - рендерит Compose-экран ModernDashboardScreen,
 *  - обрабатывает экспорт CSV (share intent).
 */
class PumpDashboardActivity : AppCompatActivity() {
	/**
	 * Assigned in onCreate before anything reads it, including the lazy uiState, so no member may
	 * touch it earlier in the lifecycle.
	 */
	internal lateinit var controller: PumpController
	/**
	 * Owns every backup, export and update coroutine. It is cancelled in onDestroy, so work still
	 * running when the activity is destroyed is dropped.
	 */
	private val uiScope = MainScope()
	/**
	 * Lazy, so the checker is built on first use rather than at construction, when the activity
	 * context is not yet usable.
	 */
	private val updateChecker by lazy { UpdateChecker(this) }
	/**
	 * Plain flag, not snapshot state. It only stops overlapping checks and never drives the UI.
	 */
	private var updateChecking = false
	/**
	 * 15 × 60 × 1000 = 900,000 ms between automatic update checks.
	 */
	private val updateCheckIntervalMs = 15L * 60L * 1000L
	/**
	 * Snapshot state, so each reassignment recomposes the update section of the screen.
	 */
	private var updateUi by mutableStateOf(UpdateUiState())
	/**
	 * Plain var, so recording every pan or zoom from the chart causes no recomposition. It is read
	 * only when saving state or opening the fullscreen chart.
	 */
	private var lastViewport: ChartViewportSnapshot? = null
	/**
	 * Stored as the enum name so it can go into a Bundle as-is. Readers map it back to an AppTab
	 * and fall back to DASHBOARD.
	 */
	private var selectedTabName by mutableStateOf(AppTab.DASHBOARD.name)
	/**
	 * True while a folder backup or restore is running. It blocks a second one from starting and
	 * is shown by the screen.
	 */
	private var backupBusy by mutableStateOf(false)
	/**
	 * A non-null list makes the restore preview dialog appear. Setting it back to null hides the
	 * dialog.
	 */
	private var restorePreview by mutableStateOf<List<BackupFilePreview>?>(null)
	private var backupMessage by mutableStateOf<String?>(null)
	/**
	 * Holds the folder picked for a restore and the password entered for it, kept between the
	 * picker result and the user confirming the preview.
	 */
	private var pendingRestoreUri: Uri? = null
	private var pendingRestorePassword: CharArray? = null
	/**
	 * One-shot viewport handed to the chart, which clears it through onChartViewportConsumed so
	 * the same value is not applied twice.
	 */
	private var pendingViewport by mutableStateOf<ChartViewportSnapshot?>(null)

	// Log changes alone do not count as a new UI state.
	private val uiState by lazy {
		// Compares each state with its log field blanked, so an update that changes only the log
		// emits nothing. Eager sharing seeded with the current value means the first collect
		// already has data.
		controller.state
			.distinctUntilChangedBy { it.copy(log = "") }
			.stateIn(lifecycleScope, SharingStarted.Eagerly, controller.state.value)
	}

	/**
	 * Result of the fullscreen chart activity. A returned viewport moves the controller's window
	 * and is queued for the embedded chart, so both views end on the same span.
	 */
	private val fullscreenChart = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
		if (result.resultCode == RESULT_OK) {
			// A missing extra or a cancelled result leaves the current chart unchanged.
			val viewport = ChartUi.readViewport(result.data?.getBundleExtra("chart_viewport"))
			if (viewport != null) {
				controller.setWindow(viewport.windowMillis)
				pendingViewport = ChartViewportSnapshot(viewport.windowMillis, viewport.zoom, viewport.panOffsetMs)
			}
		}
	}

	/**
	 * The system permission dialog does not stop the activity, so the service start is retried
	 * when the grants come back, as well as in onStart and in the risk-accept path.
	 */
	private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { startServiceIfPossible() }

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Installed before setContent so the first composition already uses the chosen render
		// profile.
		RenderProfile.install(this)
		WindowCompat.setDecorFitsSystemWindows(window, false)
		// Must come before setContent and maybeAutoCheckForUpdates, which use the controller
		// through uiState and logDiagnostic.
		controller = (application as PumpApp).controller
		// Only runs on recreation. A fresh launch keeps the defaults: dashboard tab and no
		// viewport.
		savedInstanceState?.let { saved ->
			val tab = saved.getString(KEY_SELECTED_TAB)
			// A saved name that no longer matches any AppTab falls back to the dashboard rather
			// than failing.
			selectedTabName = if (tab != null && AppTab.entries.any { it.name == tab }) tab else AppTab.DASHBOARD.name
			// -1 marks an absent key. Only a positive window rebuilds the snapshot, with zoom 1
			// and pan 0 used when those keys are missing.
			val savedWindow = saved.getLong(KEY_VIEWPORT_WINDOW, -1L)
			if (savedWindow > 0L) {
				lastViewport = ChartViewportSnapshot(savedWindow, saved.getFloat(KEY_VIEWPORT_ZOOM, 1f), saved.getLong(KEY_VIEWPORT_PAN, 0L))
				pendingViewport = lastViewport
			}
		}
		// Registered with the activity as lifecycle owner. Its enabled flag is kept up to date
		// during composition.
		onBackPressedDispatcher.addCallback(this, backToDashboard)

		// Both run on every creation. startServiceIfPossible quietly does nothing until the risk
		// notice is accepted and, on Android 12 and later, the Bluetooth grants exist.
		requestPermissions()
		startServiceIfPossible()

		setContent {
			// Collection pauses while the activity is below STARTED, so a hidden screen does no
			// recomposition work.
			val state by uiState.collectAsStateWithLifecycle()
			// Rebuilt only when the stored name changes. An unknown name shows the dashboard.
			val selectedTab = remember(selectedTabName) {
				AppTab.entries.firstOrNull { it.name == selectedTabName } ?: AppTab.DASHBOARD
			}
			// Back is handled here only off the dashboard. On the dashboard the press goes on to
			// the default behaviour.
			backToDashboard.isEnabled = selectedTab != AppTab.DASHBOARD
			// Read from preferences once per composition lifetime, then flipped locally by the
			// dialog callbacks below.
			var riskAccepted by remember { mutableStateOf(RiskNotice.isAccepted(this@PumpDashboardActivity)) }
			var bedsideMode by remember { mutableStateOf(false) }
			var onboardingDone by remember { mutableStateOf(OnboardingPrefs.isDone(this@PumpDashboardActivity)) }

			// Actions are built once and reused across recompositions.
			val actions = remember { buildActions() }

			// Drawn first, so the dialogs and overlays that follow appear on top of it.
			ModernDashboardScreen(
				state = state,
				actions = actions,
				updateUi = updateUi,
				appVersion = BuildConfig.VERSION_NAME,
				debugEnabled = BuildConfig.DEBUG,
				buildNumber = BuildConfig.VERSION_CODE.toString(),
				backupBusy = backupBusy,
				backupMessage = backupMessage,
				snapshot = pendingViewport,
				onViewportApplied = { pendingViewport = null },
				selectedTab = selectedTab,
				onTabSelected = { selectedTabName = it.name },
				onHeroClick = { bedsideMode = true },
			)
			// Accepting starts the service right away, since the earlier attempts in onCreate and
			// onStart returned early. Declining stops the service and closes the activity.
			if (!riskAccepted) {
				RiskNoticeDialog(
					onAccept = {
						RiskNotice.accept(this)
						riskAccepted = true
						startServiceIfPossible()
					},
					onDecline = {
						RiskNotice.revoke(this)
						stopService(Intent(this, PumpForegroundService::class.java))
						finish()
					},
				)
			}
			// Bedside overlay is shown only after the risk notice is accepted. The wizard below is
			// suppressed while it is up.
			if (bedsideMode && riskAccepted) {
				BedsideModeOverlay(state = state, onDismiss = { bedsideMode = false })
			}
			// After finishing (the wizard's first step pairs), the wizard switches to the pump tab.
			// Skipping only marks onboarding done.
			if (riskAccepted && !onboardingDone && !bedsideMode) {
				// Threshold edits made in the wizard go straight to the controller, just like the
				// settings screen.
				FirstRunWizard(
					state = state,
					onFinish = {
						OnboardingPrefs.setDone(this)
						onboardingDone = true
						selectedTabName = AppTab.PUMP.name
					},
					onStartPairing = { controller.startPairing() },
					onRequestPermissions = { requestPermissions() },
					onSaveThresholds = { controller.setThresholds(it) },
					onSkip = {
						OnboardingPrefs.setDone(this)
						onboardingDone = true
					},
				)
			}
			// On confirm, the pending URI and password are copied out and cleared before the
			// restore starts, so a later dismiss or a new pick cannot reuse them. A null password
			// means the backup is not encrypted.
			restorePreview?.let { preview ->
				RestorePreviewDialog(
					files = preview,
					onConfirm = {
						restorePreview = null
						val uri = pendingRestoreUri
						pendingRestoreUri = null
						val password = pendingRestorePassword
						pendingRestorePassword = null
						if (uri != null) runFolderBackup { restoreFolderBackup(this@PumpDashboardActivity, uri, password) }
					},
					onDismiss = { restorePreview = null; pendingRestoreUri = null; pendingRestorePassword = null },
				)
			}
		}
		// Runs after setContent so a found update can open its dialog over the composed screen.
		maybeAutoCheckForUpdates()
	}

	override fun onStart() {
		super.onStart()
		// Paired with setUiActive(false) in onStop, so the controller sees the UI as active only
		// while the activity is visible.
		controller.setUiActive(true)
		startServiceIfPossible()
	}

	override fun onResume() {
		super.onResume()
		// Refreshed on every resume so changes made in system settings while away, such as alarm
		// channel settings, are picked up.
		controller.refreshAlarmDelivery()
	}

	override fun onStop() {
		// Called before super.onStop, so the controller is told before the lifecycle moves on.
		controller.setUiActive(false)
		super.onStop()
	}

	/**
	 * Opens the settings of the given alarm channel, falling back to the
	 * channel-less settings screen when that intent can't be resolved.
	 */
	internal fun openAlarmSettings(channelId: String?) {
		// The channel-specific intent is tried first. If no activity handles it, the generic alarm
		// settings screen is opened.
		try {
			startActivity(SystemShortcuts.alarmSettings(this, channelId))
		} catch (_: ActivityNotFoundException) {
			startActivity(SystemShortcuts.alarmSettings(this, null))
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Keys match the ones read in onCreate. The viewport is written only if the chart has
		// reported one.
		outState.putString(KEY_SELECTED_TAB, selectedTabName)
		lastViewport?.let { viewport ->
			outState.putLong(KEY_VIEWPORT_WINDOW, viewport.windowMillis)
			outState.putFloat(KEY_VIEWPORT_ZOOM, viewport.zoom)
			outState.putLong(KEY_VIEWPORT_PAN, viewport.panOffsetMs)
		}
	}

	override fun onDestroy() {
		// Cancels any backup, export or download still running.
		uiScope.cancel()
		super.onDestroy()
	}


	// Back returns to the dashboard; the callback is only enabled on other tabs.
	private val backToDashboard = object : androidx.activity.OnBackPressedCallback(false) {
		// Created with enabled = false. The composition enables it whenever a tab other than the
		// dashboard is shown.
		override fun handleOnBackPressed() { selectedTabName = AppTab.DASHBOARD.name }
	}

	private companion object {
		/**
		 * Bundle keys shared by onSaveInstanceState and onCreate. Renaming one loses the saved
		 * value across recreation.
		 */
		const val KEY_SELECTED_TAB = "selected_tab"
		const val KEY_VIEWPORT_WINDOW = "viewport_window"
		const val KEY_VIEWPORT_ZOOM = "viewport_zoom"
		const val KEY_VIEWPORT_PAN = "viewport_pan"
	}

	/**
	 * Called once per composition through remember, so every lambda must read current values, such
	 * as controller state or lastViewport, at call time and not when the bundle is built.
	 */
	private fun buildActions(): DashboardActions =
		DashboardActions(
			onWindowSelected = { controller.setWindow(it) },
			onChartOlderDataNeeded = { controller.loadOlderChartData(it) },
			onChartNewerDataNeeded = { controller.loadNewerChartData(it) },
			onChartAtLiveEdge = { controller.releaseChartPinningIfAtNow() },
			onChartViewportCaptured = { lastViewport = it },
			onOpenFullscreenChart = { openFullscreenChart() },
			onAddAnnotation = { tsMs, kind, note -> controller.addAnnotation(tsMs, kind, note) },
			onDeleteAnnotation = { controller.deleteAnnotation(it) },
			onOpenAlarmSettings = { openAlarmSettings(it) },
			onSetUnit = { controller.setUnit(it) },
			onSetLanguage = { controller.setLanguage(it) },
			onSaveThresholds = { controller.setThresholds(it) },
			onSetReservoirThreshold = { controller.setReservoirWarnThresholdIu(it) },
			onSetSensorMaxAgeHours = { controller.setSensorMaxAgeHours(it) },
			onSetSensorModel = { controller.setSensorModel(it) },
			onSetVirtualPump = { controller.setVirtualPump(it) },
			onSetExperimentalSensorTools = { controller.setExperimentalSensorTools(it) },
			onSetDiagnosticsUpload = { controller.setDiagnosticsUpload(it) },
			onFamilySignIn = { email, password, isRegister -> controller.familySignIn(email, password, isRegister) },
			onFamilyVerify = { email, code -> controller.familyVerifyCode(email, code) },
			onFamilyResend = { email -> controller.familyResendCode(email) },
			onFamilyForgotPassword = { email -> controller.familyForgotPassword(email) },
			onFamilyResetPassword = { email, code, newPassword -> controller.familyResetPassword(email, code, newPassword) },
			onFamilyCancelReset = { controller.familyCancelReset() },
			onFamilyCreate = { controller.familyCreate() },
			onFamilySignOut = { controller.familySignOut() },
			onFamilyDeleteAccount = { password -> controller.deleteFamilyAccount(password) },
			onFamilyStartGuardian = { controller.familyStartGuardian() },
			onFamilyLoadGuardians = { controller.familyLoadGuardians() },
			onFamilyRevokeGuardian = { controller.familyRevokeGuardian(it) },
			onFamilyShowRecovery = { controller.familyShowRecoveryCode() },
			onFamilyRestore = { controller.familyRestoreFromRecovery(it) },
			onFamilyClearInviteQr = { controller.familyClearInviteQr() },
			onFamilyClearGuardianKeyQr = { controller.familyClearGuardianKeyQr() },
			onSetForceLiteRendering = { controller.setForceLiteRendering(it) },
			onSetThemeMode = { theme ->
				ThemePrefs.set(this@PumpDashboardActivity, theme)
				androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(ThemePrefs.compatMode(theme))
				recreate() // restart so night-mode propagates the resource swap
			},
			onTriggerDevProbe = { controller.triggerDevProbe() },
			onClearDevProbeResult = { controller.clearDevProbeResult() },

			onOpenNfcCollector = { SensorActivator.launch(this@PumpDashboardActivity) },
			onOpenNfcTest = {
				startActivity(Intent(
					this@PumpDashboardActivity,
					SensorNfcActivity::class.java,
				))
			},
			onSetStaleLinkMinutes = { controller.setStaleLinkTimeoutMin(it) },
			onSetAlertRepeatMinutes = { controller.setAlertRepeatMin(it) },
			onSetInsulinSensitivity = { controller.setInsulinSensitivity(it) },
			onSetPredictiveAlerts = { controller.setPredictiveAlerts(it) },
			onSetDailySummaryEnabled = { controller.setDailySummaryEnabled(it) },
			onSetOfflineWarningMinutes = { controller.setOfflineWarningMinutes(it) },
			onSetPredictionEnabled = { controller.setPredictionEnabled(it) },
			onSetSilentAlerts = { controller.setSilentAlerts(it) },
			onSetRole = { controller.setAppRole(it) },
			onScanFamilyCode = { scanFamilyCode() },
			onSaveNightscoutConfig = { url, apiSecret, enabled -> saveNightscoutConfig(url.orEmpty(), apiSecret.orEmpty(), enabled) },
			onSetShareReadings = { controller.setShareReadings(it) },
			onStartPairing = { controller.startPairing() },
			onReconnect = { controller.reconnect() },
			onDisconnect = { controller.disconnect() },
			onUnpair = { confirmUnpair() },
			onOpenSystemShortcuts = { showSystemShortcuts() },
			onOpenBatterySettings = { openBatteryOptimizationSettings() },
			onChooseBackupFolder = { confirmBackupFolder(restore = false) },
			onRestoreBackupFolder = { confirmBackupFolder(restore = true) },
			onBackupNow = { runFolderBackup { backupToFolder(this@PumpDashboardActivity) } },
			onDisableBackup = { runFolderBackup { controller.disableBackup(); null } },
			onEnableBackupEncryption = { password ->
				uiScope.launch {
					val ok = withContext(Dispatchers.IO) { controller.enableBackupEncryption(password.toCharArray()) }
					toast(getString(if (ok) R.string.backup_encryption_on else R.string.backup_encryption_failed))
				}
			},
			onDisableBackupEncryption = {
				uiScope.launch {
					val ok = withContext(Dispatchers.IO) { controller.disableBackupEncryption() }
					toast(getString(if (ok) R.string.backup_encryption_off else R.string.backup_encryption_failed))
				}
			},
			onSetBackupSchedule = { enabled, hour -> controller.setBackupSchedule(enabled, hour) },
			onExportCsv = { exportCsv() },
			onExportBackupCsv = { exportBackupCsv() },
			onImportBackupCsv = { importBackup.launch(arrayOf("text/csv", "text/comma-separated-values", "application/csv", "text/plain")) },
			onExportAgpReport = { exportAgpReport() },
			onExportAgpHtml = { exportAgpHtml() },
			onCopyLogs = { copyLogsToClipboard() },
			onClearLogs = { controller.clearLog() },
			onSendDiagnostics = { sendDiagnostics() },
			onSendFeedback = { sendFeedback() },
			onCheckUpdates = { checkForUpdates(manual = true) },
			onOpenCreditsPage = { openUrl(getString(R.string.credits_url)) },
			onOpenLicensePage = { openUrl(getString(R.string.license_url)) },
			onOpenSourcePage = { openUrl(getString(R.string.source_url)) },
			onOpenOpenMinimedPage = { openUrl("https://github.com/OpenMinimed") },
			onProvideLog = { controller.state.value.log },
		)

	internal fun openFullscreenChart() {
		val bundle = Bundle()
		// With no recorded viewport the bundle goes out empty, and the fullscreen chart decides
		// its own starting window.
		lastViewport?.let { ChartUi.writeViewport(bundle, ChartViewport(it.windowMillis, it.zoom, it.panOffsetMs)) }
		// The result comes back through fullscreenChart, which applies any viewport the user ends
		// on.
		fullscreenChart.launch(Intent(this, FullscreenChartActivity::class.java).putExtra("chart_viewport", bundle))
	}

	/** Menu of system settings shortcuts; each falls back to the main settings screen. */
	internal fun showSystemShortcuts() {
		// Labels are built in the same order as items, so the dialog's "which" index selects the
		// matching intent.
		val items = SystemShortcuts.all(this)
		val labels = items.map { "${it.label}\n${it.detail}" }.toTypedArray()
		AlertDialog.Builder(this)
			.setTitle(getString(R.string.settings_system_dialogs))
			.setItems(labels) { _, which ->
				try {
					startActivity(items[which].intent)
				} catch (_: Exception) {
					// If both the shortcut and the main settings screen fail to open, the tap does
					// nothing.
					try { startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Exception) {}
				}
			}
			.setNegativeButton(R.string.btn_cancel, null)
			.show()
	}

	/**
	 * Unpairing happens only through the positive button. Cancel and dismiss leave the pairing as
	 * it is.
	 */
	internal fun confirmUnpair() {
		AlertDialog.Builder(this)
			.setTitle(R.string.unpair_confirm_title)
			.setMessage(R.string.unpair_confirm_msg)
			.setNegativeButton(R.string.btn_cancel, null)
			.setPositiveButton(R.string.btn_confirm_unpair) { _, _ -> controller.unpair() }
			.show()
	}

	/** Opens the battery-optimisation settings, falling back to the app details screen. */
	internal fun openBatteryOptimizationSettings() {
		try {
			// If neither settings screen can be opened, the failure is dropped silently.
			startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
		} catch (_: Exception) {
			try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))) } catch (_: Exception) {}
		}
	}

	/** Family-code scanner. */
	internal fun scanFamilyCode() {
		// Only QR codes are accepted. Beep is off and orientation is free.
		val options = com.journeyapps.barcodescanner.ScanOptions().apply {
			setDesiredBarcodeFormats(com.journeyapps.barcodescanner.ScanOptions.QR_CODE)
			setPrompt(getString(R.string.family_code_scan_prompt))
			setBeepEnabled(false)
			setOrientationLocked(false)
		}
		scanLauncher.launch(options)
	}

	/**
	 * Trims the scan and strips an optional app prefix, then sends it on by tag. For example,
	 * "mglycemia:MGLINV:abc" becomes "MGLINV:abc" and calls familyAcceptInvite("abc"). A cancelled
	 * or blank scan returns without a message, and an unknown tag shows the invalid-code toast.
	 */
	private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
		val raw = result.contents?.trim().orEmpty()
		if (raw.isBlank()) return@registerForActivityResult
		// Both removePrefix calls run in turn, so either prefix is dropped. A code with no prefix
		// passes through unchanged.
		val payload = raw.removePrefix("MGlikemia:").removePrefix("mglycemia:")
		when {
			payload.startsWith("MGLKEY:") -> controller.familyProvideGuardianKey(payload.removePrefix("MGLKEY:"))
			payload.startsWith("MGLINV:") -> controller.familyAcceptInvite(payload.removePrefix("MGLINV:"))
			else -> toast(getString(R.string.family_code_scan_invalid))
		}
	}

	/** Saves the Nightscout config through the controller; a rejected URL asks for HTTPS. */
	internal fun saveNightscoutConfig(url: String, apiSecret: String, enabled: Boolean) {
		// The controller's Boolean is the only signal. Any false result produces the HTTPS toast.
		val saved = controller.setNightscoutConfig(url, apiSecret, enabled)
		if (saved) {
			toast(getString(R.string.nightscout_saved_toast))
		} else {
			toast(getString(R.string.nightscout_https_required))
		}
	}

	/** Guided OpenDocumentTree prompt before every folder-backup action. */
	private fun confirmBackupFolder(restore: Boolean) {
		// A click while a backup or restore is running is ignored. No picker or password prompt
		// appears.
		if (backupBusy) return
		// For an encrypted backup the password is asked first and kept as a CharArray. The folder
		// picker opens only after the user confirms.
		if (restore && controller.isBackupEncrypted()) {
			promptRestorePassword { pendingRestorePassword = it.toCharArray(); launchBackupFolderPicker(true) }
			return
		}
		launchBackupFolderPicker(restore)
	}

	/**
	 * Cancelling the dialog never calls "then", so the restore flow ends there.
	 */
	private fun promptRestorePassword(then: (String) -> Unit) {
		val input = android.widget.EditText(this).apply {
			// The password variation masks the typed characters.
			inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
			hint = getString(R.string.backup_encryption_password_label)
		}
		AlertDialog.Builder(this)
			.setTitle(R.string.backup_encrypted_password_required_title)
			.setMessage(R.string.backup_encrypted_password_required)
			.setView(input)
			.setNegativeButton(R.string.btn_cancel, null)
			.setPositiveButton(R.string.backup_restore_confirm) { _, _ -> then(input.text.toString()) }
			.show()
	}

	/**
	 * Shows a disclosure dialog first. The system folder picker is launched only from its positive
	 * button.
	 */
	private fun launchBackupFolderPicker(restore: Boolean) {
		val disclosure = getString(R.string.backup_folder_disclosure)
		AlertDialog.Builder(this)
			.setTitle(if (restore) R.string.backup_folder_restore else R.string.backup_folder_title)
			.setMessage(if (restore) getString(R.string.backup_folder_restore_disclosure, disclosure) else disclosure)
			.setNegativeButton(R.string.btn_cancel, null)
			.setPositiveButton(R.string.backup_folder_continue) { _, _ ->
				val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
					// Asks for read, write, persistable and prefix grants. handleBackupFolder
					// later requires read, write and persistable to come back.
					addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
					// On API 26 and later, the picker tries to open in the primary storage
					// Documents folder. The user can still pick any folder.
					if (Build.VERSION.SDK_INT >= 26) putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Documents"))
				}
				// Each purpose has its own launcher, so the result handler knows whether this was
				// a restore without storing extra state.
				try {
					(if (restore) restoreBackupFolder else chooseBackupFolder).launch(intent)
				} catch (_: ActivityNotFoundException) {
					// Devices with no document-tree picker get a message on the screen instead of
					// a crash.
					backupMessage = getString(R.string.backup_folder_picker_missing)
				}
			}
			.show()
	}

	/**
	 * Result handlers for the two pickers. A cancelled pick, or any code other than RESULT_OK, is
	 * ignored.
	 */
	private val chooseBackupFolder = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
		if (result.resultCode == RESULT_OK) handleBackupFolder(result.data, restore = false)
	}

	private val restoreBackupFolder = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
		if (result.resultCode == RESULT_OK) handleBackupFolder(result.data, restore = true)
	}

	/** Persists the SAF grant, then shows the restore preview or selects the backup folder. */
	private fun handleBackupFolder(data: Intent?, restore: Boolean) {
		// A null URI means the picker returned nothing, and there is nothing to store.
		val uri = data?.data ?: return
		val required = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
		// Keeps only the read and write bits. For example, a result granting read alone gives
		// flags == READ, which is not equal to required, so the permission message is shown.
		val flags = data.flags and required
		if (flags != required || data.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION == 0) {
			backupMessage = getString(R.string.backup_folder_permission)
			return
		}
		if (restore) {
			// The grant is persisted before the preview loads, so the folder can still be read
			// when the user confirms later.
			contentResolver.takePersistableUriPermission(uri, flags)
			pendingRestoreUri = uri
			uiScope.launch {
				// Listing the folder runs on IO. Any failure there is reported with the same
				// permission message as a missing grant. A folder with encrypted slots asks for their
				// password first, unless it was asked already.
				runCatching { withContext(Dispatchers.IO) { backupFilesFrom(this@PumpDashboardActivity, uri) } }
					.onSuccess { files ->
						if (pendingRestorePassword == null && files.any { it.name in BackupSlots.encryptedNames }) {
							promptRestorePassword { pendingRestorePassword = it.toCharArray(); restorePreview = files }
						} else {
							restorePreview = files
						}
					}
					.onFailure { backupMessage = getString(R.string.backup_folder_permission) }
			}
			return
		}
		// Choosing a backup folder goes through runFolderBackup for its busy flag and error
		// handling. Returning null means no restore-count message is shown.
		runFolderBackup {
			contentResolver.takePersistableUriPermission(uri, flags)
			controller.selectBackupFolder(uri)
			null
		}
	}

	@Suppress("TooGenericExceptionCaught")
	private fun runFolderBackup(operation: suspend () -> ImportResult?) {
		// Only one folder operation runs at a time. A second call made while one is busy is
		// dropped, not queued.
		if (backupBusy) return
		backupBusy = true
		backupMessage = null
		uiScope.launch {
			try {
				// A non-null ImportResult comes only from a restore. Its counts are formatted into
				// the message in the order readings imported, events imported, readings skipped,
				// errors.
				val result = withContext(Dispatchers.IO) { operation() }
				if (result != null) {
					backupMessage = getString(
						R.string.backup_folder_restored,
						result.readingsImported,
						result.eventsImported,
						result.readingsSkipped,
						result.errors,
					)
				}
			} catch (cancelled: CancellationException) {
				// Cancellation is rethrown so the coroutine ends properly when uiScope is
				// cancelled. Any other exception becomes the generic failure message.
				throw cancelled
			} catch (_: Exception) {
				backupMessage = getString(R.string.backup_folder_failed)
			} finally {
				// Runs on success, failure and cancellation, so the busy flag never stays set.
				backupBusy = false
			}
		}
	}

	/**
	 * A null URI means the user left the document picker without choosing a file.
	 */
	private val importBackup = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
		if (uri != null) handleImportBackup(uri)
	}

	/** CSV import — restores a personal backup from the chosen file. */
	@Suppress("TooGenericExceptionCaught")
	private fun handleImportBackup(uri: Uri) {
		uiScope.launch {
			try {
				// The stream is opened on the main thread and read on IO. A null stream gets its
				// own missing-file message.
				val stream = contentResolver.openInputStream(uri)
					?: run {
						toast(getString(R.string.import_failed, getString(R.string.import_missing_file)))
						return@launch
					}
				val result = withContext(Dispatchers.IO) {
					pl.elbenex.mglycemia.export.importBackupStream(stream, this@PumpDashboardActivity)
				}
				// The four counts appear in the same order as in the folder-restore message.
				toast(getString(R.string.import_success, result.readingsImported, result.eventsImported, result.readingsSkipped, result.errors))
			} catch (e: Exception) {
				// Any import failure shows the exception message inside the failure text. The
				// message may be null.
				toast(getString(R.string.import_failed, e.message))
			}
		}
	}

	/** Local CSV export shared via FileProvider → Android share sheet. */
	internal fun exportCsv() {
		uiScope.launch {
			try {
				// Files are built on IO. Each one is then mapped to a content URI under the app's
				// FileProvider authority, which the manifest must declare for the same package
				// name.
				val files = withContext(Dispatchers.IO) { buildCsvFiles(this@PumpDashboardActivity) }
				val uris = files.map { FileProvider.getUriForFile(this@PumpDashboardActivity, "$packageName.fileprovider", it) }
				val send = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
					type = "text/csv"
					putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
					// The read grant lets the receiving app open the shared content URIs without
					// storage permission.
					addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				}
				startActivity(Intent.createChooser(send, getString(R.string.csv_chooser)))
			} catch (cancelled: CancellationException) {
				throw cancelled
			} catch (e: Exception) {
				toast(getString(R.string.export_failed, e.message))
			}
		}
	}

	/**
	 * One-file personal CSV backup. [buildBackupFile] runs off the main
	 * thread; the FileProvider + share steps then mirror [exportCsv].
	 */
	@Suppress("TooGenericExceptionCaught")
	internal fun exportBackupCsv() {
		uiScope.launch {
			try {
				val file = withContext(Dispatchers.IO) { buildBackupFile(this@PumpDashboardActivity) }
				val uri = FileProvider.getUriForFile(this@PumpDashboardActivity, "$packageName.fileprovider", file)
				val send = Intent(Intent.ACTION_SEND).apply {
					type = "text/csv"
					putExtra(Intent.EXTRA_STREAM, uri)
					addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				}
				startActivity(Intent.createChooser(send, getString(R.string.backup_chooser)))
			} catch (cancelled: CancellationException) {
				throw cancelled
			} catch (e: Exception) {
				toast(getString(R.string.backup_export_failed, e.message))
			}
		}
	}

	/**
	 * AGP-style PDF report. Built off the main thread and shared via
	 * FileProvider → the system chooser, like [exportCsv].
	 */
	@Suppress("TooGenericExceptionCaught")
	internal fun exportAgpReport() {
		uiScope.launch {
			// Both AGP exports use the last 14 days. A null result means there is too little data,
			// and no file is written.
			val data = withContext(Dispatchers.IO) { controller.buildAgpReportData(days = 14) }
			if (data == null) {
				toast(getString(R.string.agp_report_no_data))
				return@launch
			}
			// Shown before the PDF build because that step can take a while.
			toast(getString(R.string.agp_generating))
			val file = withContext(Dispatchers.IO) { buildAgpPdf(this@PumpDashboardActivity, data) }
			// A null file means the PDF could not be built. The toast then names PDF in place of
			// an exception message.
			if (file == null) {
				toast(getString(R.string.export_failed, "PDF"))
				return@launch
			}
			try {
				val uri = FileProvider.getUriForFile(this@PumpDashboardActivity, "$packageName.fileprovider", file)
				val send = Intent(Intent.ACTION_SEND).apply {
					type = "application/pdf"
					putExtra(Intent.EXTRA_STREAM, uri)
					putExtra(Intent.EXTRA_SUBJECT, getString(R.string.agp_share_title))
					addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
				}
				startActivity(Intent.createChooser(send, getString(R.string.agp_share_title)))
			} catch (e: Exception) {
				toast(getString(R.string.export_failed, e.message))
			}
		}
	}

	/**
	 * AGP-style HTML export. Writes the report to cache/reports and shares it
	 * via FileProvider, mirroring [exportAgpReport].
	 */
	@Suppress("TooGenericExceptionCaught")
	internal fun exportAgpHtml() {
		uiScope.launch {
			val data = withContext(Dispatchers.IO) { controller.buildAgpReportData(days = 14) }
			if (data == null) {
				toast(getString(R.string.agp_report_no_data))
				return@launch
			}
			try {
				// The folder is created if missing. The name has minute resolution, so two exports
				// in the same minute use the same file name.
				val dir = java.io.File(cacheDir, "reports").apply { mkdirs() }
					val stamp = java.text.SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(java.util.Date())
					val file = java.io.File(dir, "agp-$stamp.html")
					// Only the HTML write runs on IO. Building the name and sharing stay on the
					// main thread.
					withContext(Dispatchers.IO) { writeAgpHtml(file, data, this@PumpDashboardActivity) }
					val uri = FileProvider.getUriForFile(this@PumpDashboardActivity, "$packageName.fileprovider", file)
					val send = Intent(Intent.ACTION_SEND).apply {
						type = "text/html"
						putExtra(Intent.EXTRA_STREAM, uri)
						addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
					}
					startActivity(Intent.createChooser(send, getString(R.string.agp_share_title)))
				} catch (cancelled: CancellationException) {
					throw cancelled
				} catch (e: Exception) {
					toast(getString(R.string.export_failed, e.message))
			}
		}
	}

	internal fun copyLogsToClipboard() {
		// A blank log is replaced by a placeholder text, so the clipboard never gets an empty
		// clip.
		val text = controller.state.value.log.ifBlank { getString(R.string.logs_empty) }
		// If no clipboard service is available, the method returns with no toast.
		val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return
		clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
		toast(getString(R.string.logs_copied))
	}

	internal fun sendDiagnostics() {
		// The controller starts the send. The toast only confirms it was requested, since no
		// result is awaited here.
		controller.sendDiagnosticsNow()
		toast(getString(if (controller.getSyncServerUrl() == null) R.string.diag_need_server else R.string.diag_sending))
	}

	/**
	 * Feedback → opens a pre-filled mailto: in the user's own mail app.
	 * Recent logs are gathered on IO and packed into the body by
	 * [FeedbackMail]. A missing mail app surfaces a toast.
	 */
	@Suppress("TooGenericExceptionCaught")
	internal fun sendFeedback() {
		uiScope.launch {
			// Log lines are gathered on IO. The header and body are built on the main thread from
			// string resources.
			val logs = withContext(Dispatchers.IO) { feedbackLines() }
			val subject = getString(R.string.feedback_subject, BuildConfig.VERSION_NAME)
			val header = getString(R.string.feedback_header, BuildConfig.VERSION_NAME, Build.MODEL)
			val prompt = getString(R.string.feedback_prompt)
			val body = FeedbackMail.build(header, prompt, logs)
			// The subject and body are percent-encoded into the query after the mailto: address;
			// Uri.Builder would drop the address once a query is added.
			val uri = Uri.parse(getString(R.string.feedback_mailto) +
				"?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body))
			try {
				startActivity(Intent(Intent.ACTION_SENDTO, uri))
			} catch (e: ActivityNotFoundException) {
				toast(getString(R.string.feedback_no_mail_app))
			}
		}
	}

	/** Silent auto-check, throttled by a wall-clock interval. */
	private fun maybeAutoCheckForUpdates() {
		// The last check time lives in its own "updates" preferences file. A first run reads 0, so
		// the check always runs.
		val prefs = getSharedPreferences("updates", MODE_PRIVATE)
		val last = prefs.getLong("lastCheck", 0L)
		val now = System.currentTimeMillis()
		// For example, a check 10 minutes ago gives 600,000 < 900,000, so this one is skipped. If
		// the clock goes backwards the difference is negative, and checks are skipped until the
		// interval passes the stored time.
		if (now - last < updateCheckIntervalMs) return
		// The time is saved before the check runs, so a failed check also counts toward the
		// throttle.
		prefs.edit().putLong("lastCheck", now).apply()
		checkForUpdates(manual = false)
	}

	/**
	 * Version check ([manual] = "Check now" / auto). A found update is offered
	 * in a dialog; the outcome logs the mode, local/remote version and result.
	 */
	private fun checkForUpdates(manual: Boolean) {
		// A check already in progress makes this call return at once, in both manual and auto
		// mode.
		if (updateChecking) return
		updateChecking = true
		// Any prior status is cleared; a manual check shows a checking message,
		// an auto check stays silent unless it finds something.
		updateUi = updateUi.copy(status = null, progressPercent = null, busy = false)
		if (manual) updateUi = updateUi.copy(status = getString(R.string.updates_checking))
		val mode = if (manual) "manual" else "auto"
		controller.logDiagnostic("update check: mode=$mode local=${BuildConfig.VERSION_NAME} started")
		uiScope.launch {
			// The flag is cleared as soon as latest() returns, before the result is handled, so a
			// new check may start while the dialog is still open.
			val result = updateChecker.latest()
			updateChecking = false
			when (result) {
				is UpdateCheck.Found -> {
					updateUi = updateUi.copy(status = null, busy = false)
					controller.logDiagnostic("update check: mode=$mode remote=${result.update.version} result=offered")
					updateChecker.notifyAvailable(result.update)
					showUpdateDialog(result.update)
				}
				// None and Failed change the visible status only for a manual check. Both modes
				// always write a diagnostic line.
				UpdateCheck.None -> {
					if (manual) updateUi = updateUi.copy(status = getString(R.string.updates_none))
					controller.logDiagnostic("update check: mode=$mode remote=none result=current")
				}
				UpdateCheck.Failed -> {
					if (manual) updateUi = updateUi.copy(status = getString(R.string.updates_failed))
					controller.logDiagnostic("update check: mode=$mode remote=? result=failed")
				}
			}
		}
	}

	private fun showUpdateDialog(update: AvailableUpdate) {
		// Notes are cut to 1,200 characters so a long changelog does not make the dialog too
		// large. Blank notes are replaced by a placeholder.
		val notes = update.notes.ifBlank { getString(R.string.updates_no_notes) }.take(1200)
		AlertDialog.Builder(this)
			.setTitle(getString(R.string.updates_dialog_title, update.version))
			.setMessage(notes)
			.setNegativeButton(R.string.updates_later, null)
			.setPositiveButton(R.string.updates_download) { _, _ -> downloadAndInstall(update) }
			.show()
	}

	/**
	 * Downloads with a visible progress dialog, then hands off to the system
	 * package installer. The bar is determinate when the total size is known,
	 * indeterminate otherwise. On any failure the user gets a message.
	 */
	@Suppress("TooGenericExceptionCaught", "MagicNumber")
	private fun downloadAndInstall(update: AvailableUpdate) {
		val density = resources.displayMetrics.density
		// Sizes are given in dp and turned into pixels: 20 dp padding, a 6 dp bar at least 1 px
		// high, and 12 dp above the bar.
		val pad = (20 * density).toInt()
		val status = TextView(this).apply {
			text = getString(R.string.updates_downloading)
			textSize = 14f
			setTextColor(ContextCompat.getColor(this@PumpDashboardActivity, R.color.text_secondary))
		}
		val bar = android.widget.ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
			// The bar starts indeterminate and switches to 0–100 once the first known percentage
			// arrives.
			isIndeterminate = true
			max = 100
		}
		val box = android.widget.LinearLayout(this).apply {
			orientation = android.widget.LinearLayout.VERTICAL
			setPadding(pad, pad, pad, pad)
			addView(status)
			addView(bar, android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
				(6 * density).toInt().coerceAtLeast(1),
			).apply { topMargin = (12 * density).toInt() })
		}
		val dialog = AlertDialog.Builder(this)
			.setTitle(getString(R.string.updates_dialog_title, update.version))
			.setView(box)
			.setCancelable(false)
			.create()
		dialog.show()
		updateUi = UpdateUiState(status = getString(R.string.updates_downloading), busy = true)
		uiScope.launch {
			// Starts at Int.MIN_VALUE so the first callback always updates the views, whether its
			// percent is known or -1.
			var lastPercent = Int.MIN_VALUE
			val apk = updateChecker.download(update) { received, total ->
				val percent = downloadProgressPercent(received, total) ?: -1
				// Only touch the views when the percentage changes.
				if (percent != lastPercent) {
					lastPercent = percent
					// The progress callback may run off the main thread, so all view and state
					// changes are posted to the UI thread.
					runOnUiThread {
						if (percent >= 0) {
							bar.isIndeterminate = false
							bar.progress = percent
							// For example, percent 42 sets the bar to 42 and writes the received
							// and total sizes as megabytes into the status text.
							status.text = getString(
								R.string.updates_downloading_percent,
								percent,
								formatMegabytes(received),
								formatMegabytes(total),
							)
						} else {
							bar.isIndeterminate = true
							status.text = getString(R.string.updates_downloading)
						}
						// The screen state copies the dialog text. Progress is null while the
						// percentage is unknown.
						updateUi = UpdateUiState(status.text.toString(), percent.takeIf { it >= 0 }, true)
					}
				}
			}
			// A null file means the download failed. The dialog closes and both the screen and a
			// toast report it.
			if (apk == null) {
				dialog.dismiss()
				updateUi = UpdateUiState(status = getString(R.string.updates_download_failed), busy = false)
				toast(getString(R.string.updates_download_failed))
				return@launch
			}
			bar.isIndeterminate = false
			bar.progress = 100
			status.text = getString(R.string.updates_installing)
			updateUi = UpdateUiState(status = getString(R.string.updates_installing), progressPercent = 100, busy = true)
			// A short pause keeps the full bar visible before the dialog closes and the installer
			// takes over.
			kotlinx.coroutines.delay(350)
			dialog.dismiss()
			updateUi = UpdateUiState(status = getString(R.string.updates_installing), progressPercent = 100, busy = false)
			try {
				// Only errors thrown by install itself are caught. What the system installer does
				// later is not seen here.
				updateChecker.install(apk)
			} catch (e: Exception) {
				updateUi = UpdateUiState(status = getString(R.string.updates_install_failed), busy = false)
				toast(getString(R.string.updates_install_failed))
			}
		}
	}

	private fun openUrl(url: String) {
		try {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
		} catch (_: Exception) {
			// If no app can open the link, the URL itself is shown in a toast.
			toast(url)
		}
	}

	private fun requestPermissions() {
		val required = mutableListOf<String>()
		// API 31 and later need the three Bluetooth runtime permissions. Older versions need fine
		// location for BLE scanning instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			required += Manifest.permission.BLUETOOTH_CONNECT
			required += Manifest.permission.BLUETOOTH_ADVERTISE
			required += Manifest.permission.BLUETOOTH_SCAN
		} else {
			required += Manifest.permission.ACCESS_FINE_LOCATION
		}
		// Notification permission is requested only on API 33 and later.
		if (Build.VERSION.SDK_INT >= 33) {
			required += Manifest.permission.POST_NOTIFICATIONS
		}
		// Only missing permissions are requested. For example, on API 30 with location already
		// granted the list is empty and no dialog appears.
		val missing = required.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
		if (missing.isNotEmpty()) permissions.launch(missing.toTypedArray())
	}

	private fun startServiceIfPossible() {
		// Checks acceptance of any version, unlike the dialog, which checks the current one. A
		// user who accepted an older notice can still start the service.
		if (!RiskNotice.hasAcceptedAnyVersion(this)) return
		// On Android 12 and later the service is not started without Bluetooth grants. Older
		// versions skip this check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothPermissions()) return
		try {
			ContextCompat.startForegroundService(this, Intent(this, PumpForegroundService::class.java))
		} catch (e: RuntimeException) {
			// The OS may reject the start; the attempt must not crash the app.
			timber.log.Timber.w(e, "Foreground service start rejected")
		}
	}

	/**
	 * Only CONNECT and ADVERTISE are checked here. SCAN is requested in requestPermissions but not
	 * needed for the start.
	 */
	private fun hasBluetoothPermissions(): Boolean =
		ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED

	/** The app log's lines, then the key logcat lines, for the feedback mail. */
	private fun feedbackLines(): List<String> = controller.state.value.log.lines() + SendFeedbackLines.keyLines()

	internal fun toast(message: String?) {
		// A null message is shown as an empty toast instead of throwing.
		Toast.makeText(this, message.orEmpty(), Toast.LENGTH_SHORT).show()
	}

}
