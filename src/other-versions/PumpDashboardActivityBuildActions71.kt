/*
 * Exposes copyLogsToClipboard as a no-argument function value. Each invoke casts the bound
 * receiver to PumpDashboardActivity and calls the method.
 */
package pl.elbenex.mglycemia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PumpDashboardActivityBuildActions71(receiver: Any) : FunctionReferenceImpl(0, receiver, PumpDashboardActivity::class.java, "copyLogsToClipboard", "copyLogsToClipboard()V", 0), Function0<Unit> {
  override fun invoke() {
    (receiver as PumpDashboardActivity).copyLogsToClipboard()
  }
}
