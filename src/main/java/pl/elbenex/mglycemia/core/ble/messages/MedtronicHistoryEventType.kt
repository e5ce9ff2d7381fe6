/*
 * Ties each named History Log event type to its numeric id, and the companion lookup turns raw ids
 * back into types.
 */
package pl.elbenex.mglycemia.core.ble.messages

/**
 * History Log event type IDs. Unknown ids map to [UNDEFINED].
 */
enum class MedtronicHistoryEventType(val id: Int) {
    REFERENCE_TIME(15),

    BOLUS_PROGRAMMED_P1(90),
    BOLUS_PROGRAMMED_P2(102),
    BOLUS_DELIVERED_P1(105),
    BOLUS_DELIVERED_P2(150),

    DELIVERED_BASAL_RATE_CHANGED(153),
    MAX_BOLUS_AMOUNT_CHANGED(1020),

    AUTO_BASAL_DELIVERY(61441),
    CL1_TRANSITION(61442),
    THERAPY_CONTEXT(61444),
    MEAL(61445),
    BG_READING(61447),
    CALIBRATION_COMPLETE(61448),
    CALIBRATION_REJECTED(61449),
    INSULIN_DELIVERY_STOPPED(61450),
    INSULIN_DELIVERY_RESTARTED(61451),
    SG_MEASUREMENT(61452),
    CGM_ANALYTICS_DATA_BACKFILL(61453),
    NGP_REFERENCE_TIME(61454),
    ANNUNCIATION_CLEARED(61455),
    ANNUNCIATION_CONSOLIDATED(61456),
    MAX_AUTO_BASAL_RATE_CHANGED(61466),

    /**
     * Its id, 0xFFFF (65535), is above every other id listed here.
     */
    UNDEFINED(0xFFFF),
    ;

    companion object {
        /**
         * Scans entries in order for the first matching id and falls back to UNDEFINED: from(153)
         * gives DELIVERED_BASAL_RATE_CHANGED, and from(7) gives UNDEFINED.
         */
        fun from(id: Int): MedtronicHistoryEventType =
            entries.find { it.id == id } ?: UNDEFINED
    }
}
