/*
 * Holds the terms-of-service address as a compile-time constant.
 */
package pl.elbenex.mglycemia.core

object LegalLinks {
    const val TERMS_URL = "https://vendor.example/app/terms"
}
