/*
 * This is the body that the encryption-on action hands to withContext. It turns the stored
 * password into a char array and returns whatever enableBackupEncryption reports, and the outer
 * action reads that value as a Boolean.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package pl.elbenex.mglycemia

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope

internal class PumpDashboardActivityBuildActions63LambdaOkLambda(
  private val activity: PumpDashboardActivity,
  private val password: String,
  completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<java.lang.Boolean>, Any?> {
  override
      fun invokeSuspend(result: Result<Any?>): Any? {
    return activity.controller.enableBackupEncryption(password.toCharArray())
  }

  override fun create(value: Any?, completion: Continuation<*>): Continuation<kotlin.Unit> {
    // Copies the activity and the password into the new instance, so every start of the block uses
    // the same inputs.
    val create = PumpDashboardActivityBuildActions63LambdaOkLambda(activity, password, completion as Continuation<Any?>)
    return create
  }

  override operator fun invoke(p1: CoroutineScope, p2: Continuation<java.lang.Boolean>): Any? {
    val value = (create(p1, p2) as PumpDashboardActivityBuildActions63LambdaOkLambda).invokeSuspend(Result.success(kotlin.Unit))
    return value
  }
}
