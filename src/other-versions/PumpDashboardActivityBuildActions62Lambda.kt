/*
 * Wraps the controller's disableBackup as a suspend action that never suspends. invokeSuspend
 * calls it at once and finishes with null, so the class needs no state label.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package pl.elbenex.mglycemia

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1

internal class PumpDashboardActivityBuildActions62Lambda(
  private val activity: PumpDashboardActivity,
  completion: Continuation<Any?>?,
) : SuspendLambda(1, completion), Function1<Continuation<ImportResult>, Any?> {
  override fun invokeSuspend(result: Result<Any?>): Any? {
    activity.controller.disableBackup()
    return null
  }

  override fun create(completion: Continuation<*>): Continuation<kotlin.Unit> {
    val create = PumpDashboardActivityBuildActions62Lambda(activity, completion as Continuation<Any?>)
    return create
  }

  override operator fun invoke(p1: Continuation<ImportResult>): Any? {
    // Each call gets a new instance tied to p1, and the incoming result is ignored.
    val value = (create(p1) as PumpDashboardActivityBuildActions62Lambda).invokeSuspend(Result.success(kotlin.Unit))
    return value
  }
}
