/*
 * Provides the pause-or-dispose result for a lifecycle resume/pause effect, so pausing or leaving
 * composition triggers no cleanup work.
 */
package pl.elbenex.mglycemia.ui.settings

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Efekt przy pauzie lub usunięciu z kompozycji; nic nie robi.
 */
internal class BatteryOptimizationHintEffectResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {}
}
