/*
 * Exposes openBatteryOptimizationSettings as a no-argument function value. invoke casts the bound
 * receiver to PumpDashboardActivity and calls the method, which returns nothing.
 */
package pl.elbenex.mglycemia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PumpDashboardActivityBuildActions58(receiver: Any) : FunctionReferenceImpl(0, receiver, PumpDashboardActivity::class.java, "openBatteryOptimizationSettings", "openBatteryOptimizationSettings()V", 0), Function0<Unit> {
  override fun invoke() {
    (receiver as PumpDashboardActivity).openBatteryOptimizationSettings()
  }
}
