/*
 * Invokes the given suspending operation once and returns its result unchanged.
 */
package pl.elbenex.mglycemia

suspend fun runFolderBackupOperation(operation: suspend () -> ImportResult?): ImportResult? {
    return operation()
}
