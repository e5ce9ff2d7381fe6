/*
 * Exposes sendDiagnostics as a no-argument function value. invoke casts the stored receiver to
 * PumpDashboardActivity and forwards the call to it.
 */
package pl.elbenex.mglycemia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PumpDashboardActivityBuildActions73(receiver: Any) : FunctionReferenceImpl(0, receiver, PumpDashboardActivity::class.java, "sendDiagnostics", "sendDiagnostics()V", 0), Function0<Unit> {
  override fun invoke() {
    (receiver as PumpDashboardActivity).sendDiagnostics()
  }
}
