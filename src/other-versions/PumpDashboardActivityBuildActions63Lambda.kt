/*
 * Turns on backup encryption with a password and tells the user the outcome. invokeSuspend builds
 * the inner block, runs it on Dispatchers.IO through withContext, and then shows a toast once
 * execution is back on the calling context. If the IO work suspends, this instance is resumed with
 * the Boolean and continues from branch 1.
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

internal class PumpDashboardActivityBuildActions63Lambda(
  private val activity: PumpDashboardActivity,
  private val password: String,
  completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<kotlin.Unit>, Any?> {
  // Stan: 0 - start, 1 - wznowienie z wynikiem z Dispatchers.IO.
  private var label = 0

  override fun invokeSuspend(result: Result<Any?>): Any? {
    val ok: Any?
    when (label) {
      0 -> {
        val block = PumpDashboardActivityBuildActions63LambdaOkLambda(activity, password,
            null) as suspend CoroutineScope.() -> Boolean
        // The label must be set before the call starts; otherwise a resume would enter branch 0
        // again and run the encryption a second time.
        label = 1
        ok = (suspend { withContext(Dispatchers.IO, block) }).startCoroutineUninterceptedOrReturn(this)
        if (ok === COROUTINE_SUSPENDED) {
          return COROUTINE_SUSPENDED
        }
      }
      // Rethrows an exception from the IO block, so no toast is shown when it fails.
      1 -> ok = result.getOrThrow()
      else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }
    // A true result selects backup_encryption_on, and false selects backup_encryption_failed.
    activity.toast(activity.getString(if (ok as Boolean) R.string.backup_encryption_on else
        R.string.backup_encryption_failed))
    return kotlin.Unit
  }

  override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> {
    val create = PumpDashboardActivityBuildActions63Lambda(activity, password, completion as Continuation<Any?>)
    return create
  }

  override operator fun invoke(p1: CoroutineScope, p2: Continuation<kotlin.Unit>): Any? {
    val value = (create(p1, p2) as PumpDashboardActivityBuildActions63Lambda).invokeSuspend(Result.success(kotlin.Unit))
    return value
  }
}
