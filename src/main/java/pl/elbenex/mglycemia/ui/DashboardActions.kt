package pl.elbenex.mglycemia.ui

import pl.elbenex.mglycemia.GlucoseUnit
import pl.elbenex.mglycemia.PumpController
import pl.elbenex.mglycemia.Thresholds
import pl.elbenex.mglycemia.core.domain.model.SensorModel

/**
 * Callbacks for the dashboard UI. Every callback defaults to a no-op lambda, so callers only
 * need to supply the ones they use.
 */
data class DashboardActions(
    /** Window-picker, chart and settings events. */
    val onWindowSelected: (Long) -> Unit = {},
    val onChartOlderDataNeeded: (Long) -> Unit = {},
    val onChartNewerDataNeeded: (Long) -> Unit = {},
    val onChartAtLiveEdge: () -> Unit = {},
    val onChartViewportCaptured: (ChartViewportSnapshot) -> Unit = {},
    val onOpenFullscreenChart: () -> Unit = {},
    val onAddAnnotation: (Long, String, String?) -> Unit = { _, _, _ -> },
    val onDeleteAnnotation: (Long) -> Unit = {},
    val onOpenAlarmSettings: (String?) -> Unit = {},
    val onSetUnit: (GlucoseUnit) -> Unit = {},
    val onSetLanguage: (String?) -> Unit = {},
    val onSaveThresholds: (Thresholds) -> Unit = {},
    val onSetReservoirThreshold: (Double) -> Unit = {},
    val onSetSensorMaxAgeHours: (Double) -> Unit = {},
    val onSetSensorModel: (SensorModel) -> Unit = {},
    val onSetVirtualPump: (Boolean) -> Unit = {},
    val onSetExperimentalSensorTools: (Boolean) -> Unit = {},
    val onSetDiagnosticsUpload: (Boolean) -> Unit = {},
    val onFamilySignIn: (String, String, Boolean) -> Unit = { _, _, _ -> },
    // Family-account auth lifecycle.
    val onFamilyVerify: (String, String) -> Unit = { _, _ -> },
    val onFamilyResend: (String) -> Unit = {},
    val onFamilyForgotPassword: (String) -> Unit = {},
    val onFamilyResetPassword: (String, String, String) -> Unit = { _, _, _ -> },
    val onFamilyCancelReset: () -> Unit = {},
    val onFamilyCreate: () -> Unit = {},
    val onFamilySignOut: () -> Unit = {},
    val onFamilyDeleteAccount: (String) -> Unit = {},
    // Guardian pairing.
    val onFamilyStartGuardian: () -> Unit = {},
    val onFamilyLoadGuardians: () -> Unit = {},
    val onFamilyRevokeGuardian: (String) -> Unit = {},
    val onFamilyShowRecovery: () -> Unit = {},
    val onFamilyRestore: (String) -> Unit = {},
    val onFamilyClearInviteQr: () -> Unit = {},
    val onFamilyClearGuardianKeyQr: () -> Unit = {},
    val onSetForceLiteRendering: (Boolean) -> Unit = {},
    val onSetThemeMode: (Int) -> Unit = {},
    val onTriggerDevProbe: () -> Unit = {},
    val onClearDevProbeResult: () -> Unit = {},
    val onOpenNfcCollector: () -> Unit = {},
    val onOpenNfcTest: () -> Unit = {},
    val onSetStaleLinkMinutes: (Long) -> Unit = {},
    val onSetAlertRepeatMinutes: (Long) -> Unit = {},
    val onSetInsulinSensitivity: (Double) -> Unit = {},
    val onSetPredictiveAlerts: (Boolean) -> Unit = {},
    val onSetDailySummaryEnabled: (Boolean) -> Unit = {},
    val onSetOfflineWarningMinutes: (Long) -> Unit = {},
    val onSetPredictionEnabled: (Boolean) -> Unit = {},
    val onSetSilentAlerts: (Boolean) -> Unit = {},

    /** Role, connection, backup, export and about actions. */
    val onSetRole: (PumpController.AppRole) -> Unit = {},
    val onScanFamilyCode: () -> Unit = {},
    val onSaveNightscoutConfig: (String?, String?, Boolean) -> Unit = { _, _, _ -> },
    val onSetShareReadings: (Boolean) -> Unit = {},
    val onStartPairing: () -> Unit = {},
    val onReconnect: () -> Unit = {},
    val onDisconnect: () -> Unit = {},
    val onUnpair: () -> Unit = {},
    val onOpenSystemShortcuts: () -> Unit = {},
    val onOpenBatterySettings: () -> Unit = {},
    val onChooseBackupFolder: () -> Unit = {},
    val onRestoreBackupFolder: () -> Unit = {},
    val onBackupNow: () -> Unit = {},
    val onDisableBackup: () -> Unit = {},
    val onEnableBackupEncryption: (String) -> Unit = {},
    val onDisableBackupEncryption: () -> Unit = {},
    val onSetBackupSchedule: (Boolean, Int) -> Unit = { _, _ -> },
    val onExportCsv: () -> Unit = {},
    val onExportBackupCsv: () -> Unit = {},
    val onImportBackupCsv: () -> Unit = {},
    val onExportAgpReport: () -> Unit = {},
    val onExportAgpHtml: () -> Unit = {},
    val onCopyLogs: () -> Unit = {},
    val onClearLogs: () -> Unit = {},
    val onSendDiagnostics: () -> Unit = {},
    val onSendFeedback: () -> Unit = {},
    val onCheckUpdates: () -> Unit = {},
    val onOpenCreditsPage: () -> Unit = {},
    val onOpenLicensePage: () -> Unit = {},
    val onOpenSourcePage: () -> Unit = {},
    val onOpenOpenMinimedPage: () -> Unit = {},

    val onProvideLog: () -> String = { "" },
)
