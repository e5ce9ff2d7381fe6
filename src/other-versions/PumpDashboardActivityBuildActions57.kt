/*
 * Exposes showSystemShortcuts as a no-argument function value. Its invoke casts the bound receiver
 * to PumpDashboardActivity and calls the method directly.
 */
package pl.elbenex.mglycemia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PumpDashboardActivityBuildActions57(receiver: Any) : FunctionReferenceImpl(0, receiver, PumpDashboardActivity::class.java, "showSystemShortcuts", "showSystemShortcuts()V", 0), Function0<Unit> {
  override fun invoke() {
    (receiver as PumpDashboardActivity).showSystemShortcuts()
  }
}
