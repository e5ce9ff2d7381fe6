/*
 * Turns off backup encryption and reports the result to the user. The inner block runs on
 * Dispatchers.IO via withContext, and its Boolean result picks the toast text once execution is
 * back in this coroutine. A two-value label lets the same instance continue after a suspension
 * instead of starting over.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package pl.elbenex.mglycemia

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PumpDashboardActivityBuildActions64Lambda(
  private val activity: PumpDashboardActivity,
  completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<kotlin.Unit>, Any?> {
  // Stan: 0 - start, 1 - wznowienie z wynikiem z Dispatchers.IO.
  private var label = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    val ok: Any?
    when (label) {
      0 -> {
        val block = PumpDashboardActivityBuildActions64LambdaOkLambda(activity,
            null) as suspend CoroutineScope.() -> Boolean
        // The label is set before the start, so a resume after suspension goes to branch 1 and
        // encryption is not disabled twice.
        label = 1
        ok = (suspend { withContext(Dispatchers.IO, block) }).startCoroutineUninterceptedOrReturn(this)
        if (ok === COROUTINE_SUSPENDED) {
          return COROUTINE_SUSPENDED
        }
      }
      // A failure in the IO block surfaces here as an exception and skips the toast.
      1 -> ok = result.getOrThrow()
      else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }
    // Success shows backup_encryption_off; false shows backup_encryption_failed, the same text the
    // enable action uses.
    activity.toast(activity.getString(if (ok as Boolean) R.string.backup_encryption_off else
        R.string.backup_encryption_failed))
    return kotlin.Unit
  }

  override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> {
    val create = PumpDashboardActivityBuildActions64Lambda(activity, completion as Continuation<Any?>)
    return create
  }

  override operator fun invoke(p1: CoroutineScope, p2: Continuation<kotlin.Unit>): Any? {
    val value = (create(p1, p2) as PumpDashboardActivityBuildActions64Lambda).invokeSuspend(Result.success(kotlin.Unit))
    return value
  }
}
