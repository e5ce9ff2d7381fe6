/*
 * Exposes confirmUnpair as a no-argument function value. Each invoke casts the bound receiver to
 * PumpDashboardActivity and forwards the call.
 */
package pl.elbenex.mglycemia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PumpDashboardActivityBuildActions56(receiver: Any) : FunctionReferenceImpl(0, receiver, PumpDashboardActivity::class.java, "confirmUnpair", "confirmUnpair()V", 0), Function0<Unit> {
  override fun invoke() {
    (receiver as PumpDashboardActivity).confirmUnpair()
  }
}
