/*
 * Immutable value of four strings: a version, notes and two URLs, compared field by field.
 */
package pl.elbenex.mglycemia

data class AvailableUpdate(val version: String, val notes: String, val apkUrl: String, val pageUrl: String)
