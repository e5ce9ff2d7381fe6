/*
 * Lists the filters offered for the history list, each paired with the string resource used as its
 * visible label.
 */
package pl.elbenex.mglycemia.ui.history

import androidx.annotation.StringRes

import pl.elbenex.mglycemia.R

internal enum class HistoryFilter(@StringRes val labelRes: Int) {
    ALL(R.string.filter_all),
    BOLUS(R.string.filter_bolus),
    BASAL(R.string.filter_basal),
    CGM(R.string.filter_cgm),
    ALARMS(R.string.filter_alarms),
    PUMP_EVENTS(R.string.filter_pump_events),
    MARKER(R.string.filter_markers),
}
