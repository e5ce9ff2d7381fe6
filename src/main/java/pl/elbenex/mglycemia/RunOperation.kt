/*
 * Runs the given suspending operation directly and returns its import result unchanged.
 */
package pl.elbenex.mglycemia

private suspend fun runOperation(
    operation: suspend () -> ImportResult,
): ImportResult = operation()
