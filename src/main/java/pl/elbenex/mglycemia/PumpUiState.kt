/*
 * Holds one snapshot of everything the pump screen shows: link and pairing status, the latest
 * glucose reading and its trend, pump status, sensor state, chart samples with their window
 * bounds, window statistics, alert and backup settings, Nightscout settings and family-sharing
 * state. The class holds no logic, so a change to the screen is a new instance, usually built with
 * the generated copy() while untouched fields carry over. Chart samples in glucoseHistory are
 * (time in ms, mg/dL) pairs, and chartFromMs, chartToMs and windowMillis are in the same
 * milliseconds. The companion constants give the chart window lengths.
 */
package pl.elbenex.mglycemia

import java.time.Instant

import pl.elbenex.mglycemia.core.ble.read.SensorMessageState
import pl.elbenex.mglycemia.core.ble.read.TherapyControlState
import pl.elbenex.mglycemia.core.domain.analytics.GlucoseForecast
import pl.elbenex.mglycemia.core.domain.model.CgmTrend
import pl.elbenex.mglycemia.core.domain.model.ConnectionState
import pl.elbenex.mglycemia.core.domain.model.SensorModel
import pl.elbenex.mglycemia.core.domain.model.SensorPhase
import pl.elbenex.mglycemia.core.family.FamilyGuardianInfo
import pl.elbenex.mglycemia.core.family.OfflinePolicy

/**
 * Every parameter has a default, so PumpUiState() is a complete starting state: disconnected and
 * unpaired, with nullable fields null, flags false, counts zero, lists empty and enums at
 * DISCONNECTED, UNKNOWN, UNSET or MGDL. Because it is a data class, equals compares all fields, so
 * two snapshots with the same values are equal.
 */
data class PumpUiState(
    val connection: ConnectionState = ConnectionState.DISCONNECTED,
    val isPaired: Boolean = false,
    val pairedAddress: String? = null,

    val glucoseMgDl: Int? = null,
    val trend: CgmTrend? = null,
    val glucoseAt: Instant? = null,
    val lastDeltaMgDl: Int? = null,
    // Status pompy.
    val iob: Float? = null,
    val basalRate: Float? = null,
    val basalAutomated: Boolean? = null,
    val reservoirUnits: Float? = null,
    val therapyState: TherapyControlState = TherapyControlState.UNKNOWN,
    val localName: String = "",
    val bondedPumpName: String? = null,
    val batteryPercent: Int? = null,
    val batteryCharging: Boolean? = null,
    val deviceInfo: String? = null,
    val deviceCompat: DeviceCompatibility? = null,
    val pumpModel: String? = null,
    // Próbki (czasMs, mg/dL) dla okna wykresu.
    val glucoseHistory: List<Pair<Long, Int>> = emptyList(),
    val chartFromMs: Long = 0L,
    val chartToMs: Long = 0L,
    val sensorUpdating: Boolean = false,
    val sensorPhase: SensorPhase = SensorPhase.UNKNOWN,
    val sensorRemainingMinutes: Int? = null,
    val potentialCompressionLow: Boolean = false,
    val sensorSessionMinutes: Int? = null,
    val sensorMessage: SensorMessageState = SensorMessageState.UNKNOWN,
    val sensorConnected: Boolean? = null,
    val sensorPaired: Boolean? = null,
    val sensorModel: SensorModel = SensorModel.UNSET,
    val virtualPump: Boolean = false,
    val experimentalSensorTools: Boolean = false,
    // Domyślne okno wykresu to 6 h.
    val windowMillis: Long = WINDOW_6H,
    val tirPercent: Int? = null,
    val belowPercent: Int? = null,
    val abovePercent: Int? = null,
    val avgGlucoseMgDl: Int? = null,  // średnia glikemia okna
    val minGlucoseMgDl: Int? = null,  // minimum okna
    val maxGlucoseMgDl: Int? = null,  // maksimum okna
    val gmiPercent: Double? = null,   // szacowane HbA1c (GMI)
    val rocMgDlPerMin: Double? = null, // zmiana glikemii (mg/dl na min)
    val predicted30: Int? = null,      // prognoza za 30 min (mg/dl)
    val historyLines: List<String> = emptyList(),
    val historyLag: Int? = null,
    // Dawki i adnotacje nakładane na wykres glikemii.
    val insulinEvents: List<ChartInsulinEvent> = emptyList(),
    val annotations: List<AnnotationRow> = emptyList(),
    val insulinTimeline: List<InsulinTimelinePoint> = emptyList(),
    val recentBoluses: List<ChartInsulinEvent> = emptyList(),
    val readingsCount: Int = 0,
    val eventsCount: Int = 0,
    val thresholds: Thresholds = Thresholds(),

    // Jednostka wyświetlania.
    val unit: GlucoseUnit = GlucoseUnit.MGDL,
    val languageTag: String? = null,

    val log: String = "",
    val lastError: String? = null,
    val backupStatus: BackupStatus = BackupStatus(),
    val devProbeBusy: Boolean = false,
    val devProbeResult: String? = null,
    // Udziały strefowe AGP.
    val agpVeryLowPercent: Double = 0.0,
    val agpLowPercent: Double = 0.0,
    val agpInRangePercent: Double = 0.0,
    val agpHighPercent: Double = 0.0,
    val agpVeryHighPercent: Double = 0.0,
    val readingsInWindow: Int? = null,
    val glucoseSdMgDl: Double? = null,   // odchylenie standardowe (mg/dl)
    val glucoseCvPercent: Double? = null,// współczynnik zmienności (CV%)
    // Ustawienia alarmowe.
    val silentAlerts: Boolean = false,
    val predictionEnabled: Boolean = false,
    val alertRepeatMinutes: Long = 5L,
    val reservoirThresholdIu: Double = ReservoirSensorAlarms.DEFAULT_RESERVOIR_THRESHOLD_IU,
    val sensorMaxAgeHours: Double = ReservoirSensorAlarms.DEFAULT_SENSOR_MAX_AGE_HOURS,
    val staleLinkMinutes: Long = ReservoirSensorAlarms.DEFAULT_STALE_LINK_TIMEOUT_MIN,
    val insulinSensitivity: Double = GlucoseForecast.DEFAULT_INSULIN_SENSITIVITY_MG_DL_PER_UNIT,
    val appRole: PumpController.AppRole = PumpController.AppRole.PRIMARY_PUMP,
    val nightscoutUrl: String? = null,
    val nightscoutApiSecret: String? = null,
    val nightscoutEnabled: Boolean = false,
    val alarmDeliveryIssue: AlarmDelivery.Issue? = null,
    val nightscoutLastUpload: NightscoutUploader.UploadResult? = null,
    val nightscoutLastUploadAtMs: Long? = null,
    val remoteChildPhoneBattery: Int? = null,
    val remotePumpConnected: Boolean? = null,
    val predictiveAlerts: Boolean = true,
    val dailySummaryEnabled: Boolean = false,
    val offlineWarningMinutes: Long = OfflinePolicy.DEFAULT_WARNING_MINUTES,
    val patientFreshness: OfflinePolicy.Status? = null,
    val patientLastReadingMs: Long? = null,
    val backupScheduleEnabled: Boolean = false,
    val backupHour: Int = 3,
    val shareReadings: Boolean = true,
    val diagnosticsUpload: Boolean = true,
    val familyLinked: Boolean = false,
    val familyEmail: String? = null,
    val familyRole: String? = null,
    val familyInviteQr: String? = null,
    val familyGuardianKeyQr: String? = null,
    val familyMessage: String? = null,
    val familyBusy: Boolean = false,
    val familyPendingEmail: String? = null,
    val familyResetPendingEmail: String? = null,
    val familyGuardians: List<FamilyGuardianInfo> = emptyList(),
    val familyRecoveryCode: String? = null,
    val familyDeleteFailure: String? = null,
    val diagnosticsMessage: String? = null,

    val forceLiteRendering: Boolean = false,
) {
    // Window lengths in milliseconds, matching the unit of windowMillis and of the sample times in
    // glucoseHistory.
    companion object {
        /**
         * 60 min × 60 s × 1000 ms = 3,600,000. The L suffix makes every constant derived from this
         * one a Long.
         */
        const val WINDOW_1H = 3_600_000L
        /**
         * 3 × 3,600,000 = 10,800,000 ms.
         */
        const val WINDOW_3H = 3 * WINDOW_1H
        /**
         * 6 × 3,600,000 = 21,600,000 ms, which is the default value of windowMillis.
         */
        const val WINDOW_6H = 6 * WINDOW_1H
        /**
         * 12 × 3,600,000 = 43,200,000 ms.
         */
        const val WINDOW_12H = 12 * WINDOW_1H
        /**
         * 24 × 3,600,000 = 86,400,000 ms, the day length that the longer windows below are built
         * from.
         */
        const val WINDOW_24H = 24 * WINDOW_1H
        /**
         * 7 × 86,400,000 = 604,800,000 ms.
         */
        const val WINDOW_7D = 7 * WINDOW_24H
        /**
         * 30 × 86,400,000 = 2,592,000,000 ms, which is above Int's maximum of 2,147,483,647, so
         * this value fits only because the chain of constants is Long.
         */
        const val WINDOW_30D = 30 * WINDOW_24H
        /**
         * 365 × 86,400,000 = 31,536,000,000 ms, a fixed 365-day year that counts no leap day.
         */
        const val WINDOW_1Y = 365 * WINDOW_24H
    }
}
