/*
 * Exposes openFullscreenChart as a no-argument function value. invoke casts the bound receiver to
 * PumpDashboardActivity and calls that method.
 */
package pl.elbenex.mglycemia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PumpDashboardActivityBuildActions6(receiver: Any) : FunctionReferenceImpl(0, receiver, PumpDashboardActivity::class.java, "openFullscreenChart", "openFullscreenChart()V", 0), Function0<Unit> {
  override fun invoke() {
    (receiver as PumpDashboardActivity).openFullscreenChart()
  }
}
