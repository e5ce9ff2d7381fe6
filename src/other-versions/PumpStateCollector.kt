/*
 * Flow collector that passes each emitted pump UI state to the activity's render method.
 */
package pl.elbenex.mglycemia

import kotlinx.coroutines.flow.FlowCollector

class PumpStateCollector(
    private val activity: PumpDashboardActivity
) : FlowCollector<PumpUiState> {
    override suspend fun emit(value: PumpUiState) {
        activity.render(value)
    }
}
