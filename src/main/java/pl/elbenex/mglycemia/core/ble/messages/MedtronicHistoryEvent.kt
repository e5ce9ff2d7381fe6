/*
 * Models parsed History Log records as one sealed interface, so a `when` over an event can cover
 * every variant without an else branch. Each variant is an immutable data class holding
 * already-converted values, such as Instant times and Double insulin units, with equality and copy
 * generated from its constructor fields. Unparsed is a singleton with no fields.
 */
package pl.elbenex.mglycemia.core.ble.messages

import java.time.Instant

/**
 * Parsed events from the History Log.
 */
sealed interface MedtronicHistoryEvent {
    data class ReferenceTime(val time: Instant?) : MedtronicHistoryEvent

    data class BolusAmounts(
        val delivered: Boolean,
        val bolusId: Int,
        val fastIu: Double,
        val extendedIu: Double,
        val durationMin: Int,
    ) : MedtronicHistoryEvent

    data class BolusProgrammedDetail(
        val isCorrection: Boolean,
        val isMeal: Boolean,
        val activationType: BolusActivationType?,
    ) : MedtronicHistoryEvent

    data class BolusDeliveredDetail(
        val activationType: BolusActivationType?,
    ) : MedtronicHistoryEvent

    data class BasalRateChanged(
        val oldRateIuPerHour: Double,
        val newRateIuPerHour: Double,
        val context: HistoryBasalDeliveryContext?,
    ) : MedtronicHistoryEvent

    data class Annunciation(
        val annunciationType: Int,
        val statusRaw: Int,
        val timestamp: Instant?,
    ) : MedtronicHistoryEvent {
        /**
         * Computed on each read rather than stored: true only when statusRaw equals the -1
         * sentinel, so statusRaw 0 yields false.
         */
        val cleared: Boolean get() = statusRaw == CLEARED_NO_STATUS

        companion object {
            const val CLEARED_NO_STATUS: Int = -1
        }
    }

    data class SgMeasurement(
        val timeOffsetMin: Int,
        val sgValueRaw: Int,
    ) : MedtronicHistoryEvent

    data class BgReading(
        val mgDl: Double,
        val calibration: Boolean,
        val accepted: Boolean,
    ) : MedtronicHistoryEvent

    data class InsulinDelivery(
        val stopped: Boolean,
        val reason: Int,
    ) : MedtronicHistoryEvent

    data class AutoBasalMicroBolus(
        val bolusNumber: Int,
        val amountIu: Double,
    ) : MedtronicHistoryEvent

    /**
     * Because it is an object, every reference is the same instance and equality is identity.
     */
    object Unparsed : MedtronicHistoryEvent
}
