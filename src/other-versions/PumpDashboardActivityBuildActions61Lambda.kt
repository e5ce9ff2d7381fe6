/*
 * Runs the controller's backupNow as a one-shot suspendable action driven by a two-state label.
 * invoke makes a fresh instance bound to the caller's continuation and starts it. invokeSuspend
 * begins the backup and, if the backup suspends, is entered again later with its outcome. The
 * backup's own result is dropped, and the action always ends with null.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package pl.elbenex.mglycemia

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1

internal class PumpDashboardActivityBuildActions61Lambda(
  private val activity: PumpDashboardActivity,
  completion: Continuation<Any?>?,
) : SuspendLambda(1, completion), Function1<Continuation<ImportResult>, Any?> {
  // Stan: 0 - start, 1 - wznowienie po zawieszeniu w backupNow().
  private var label = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    when (label) {
      0 -> {
        // The label is set before the call starts, so a later resume of this instance enters
        // branch 1 instead of restarting the backup.
        label = 1
        if ((suspend { activity.controller.backupNow() }).startCoroutineUninterceptedOrReturn(this) === COROUTINE_SUSPENDED) {
          return COROUTINE_SUSPENDED
        }
      }
      // Rethrows a failure of backupNow to the caller; a success value is ignored.
      1 -> result.getOrThrow()
      else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }
    return null
  }

  override fun create(completion: Continuation<*>): Continuation<kotlin.Unit> {
    val create = PumpDashboardActivityBuildActions61Lambda(activity, completion as Continuation<Any?>)
    return create
  }

  override operator fun invoke(p1: Continuation<ImportResult>): Any? {
    val value = (create(p1) as PumpDashboardActivityBuildActions61Lambda).invokeSuspend(Result.success(kotlin.Unit))
    return value
  }
}
