/*
 * This is the body that the encryption-off action passes to withContext. It calls
 * disableBackupEncryption on the activity's controller and returns the result unchanged, and the
 * caller casts it to Boolean to pick a toast.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package pl.elbenex.mglycemia

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

internal class PumpDashboardActivityBuildActions64LambdaOkLambda(
  private val activity: PumpDashboardActivity,
  completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<java.lang.Boolean>, Any?> {
  override
      fun invokeSuspend(result: Result<Any?>): Any? {
    return activity.controller.disableBackupEncryption()
  }

  override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> {
    // Only the activity is carried over; the new instance holds no other state besides the
    // completion it resumes.
    val create = PumpDashboardActivityBuildActions64LambdaOkLambda(activity, completion as Continuation<Any?>)
    return create
  }

  override operator fun invoke(p1: CoroutineScope, p2: Continuation<java.lang.Boolean>): Any? {
    val value = (create(p1, p2) as PumpDashboardActivityBuildActions64LambdaOkLambda).invokeSuspend(Result.success(kotlin.Unit))
    return value
  }
}
