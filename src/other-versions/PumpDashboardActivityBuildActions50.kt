/*
 * Wraps the activity's scanFamilyCode as a no-argument function. invoke casts the stored receiver
 * to PumpDashboardActivity and calls it.
 */
package pl.elbenex.mglycemia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PumpDashboardActivityBuildActions50(receiver: Any) : FunctionReferenceImpl(0, receiver, PumpDashboardActivity::class.java, "scanFamilyCode", "scanFamilyCode()V", 0), Function0<Unit> {
  override fun invoke() {
    (receiver as PumpDashboardActivity).scanFamilyCode()
  }
}
