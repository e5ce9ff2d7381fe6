/*
 * Exposes exportBackupCsv as a no-argument function value. Each invoke casts the stored receiver
 * to PumpDashboardActivity and forwards the call to it.
 */
package pl.elbenex.mglycemia

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PumpDashboardActivityBuildActions67(receiver: Any) : FunctionReferenceImpl(0, receiver, PumpDashboardActivity::class.java, "exportBackupCsv", "exportBackupCsv()V", 0), Function0<Unit> {
  override fun invoke() {
    (receiver as PumpDashboardActivity).exportBackupCsv()
  }
}
