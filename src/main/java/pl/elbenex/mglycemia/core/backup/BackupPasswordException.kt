/*
 * Reports a backup that cannot be opened for any reason.
 */
package pl.elbenex.mglycemia.core.backup

class BackupPasswordException(message: String) : Exception(message)
