/*
 * Wraps saveNightscoutConfig as a three-argument function value. invoke casts the stored receiver
 * to PumpDashboardActivity and passes both strings and the flag to it unchanged.
 */
package pl.elbenex.mglycemia

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PumpDashboardActivityBuildActions51(receiver: Any) : FunctionReferenceImpl(3, receiver, PumpDashboardActivity::class.java, "saveNightscoutConfig", "saveNightscoutConfig(Ljava/lang/String;Ljava/lang/String;Z)V", 0), Function3<String, String, Boolean, Unit> {
  override fun invoke(p1: String, p2: String, p3: Boolean) {
    (receiver as PumpDashboardActivity).saveNightscoutConfig(p1, p2, p3)
  }
}
