/*
 * Stores one onboarding-finished flag in the private "ui_settings" preferences, and isDone reads
 * false until setDone has run.
 */
package pl.elbenex.mglycemia.ui.onboarding

import android.content.Context

object OnboardingPrefs {
    private const val KEY_DONE = "onboarding_done_v1"
    fun isDone(context: Context): Boolean =
        context.getSharedPreferences("ui_settings", Context.MODE_PRIVATE).getBoolean(KEY_DONE, false)
    /**
     * apply writes to disk in the background.
     */
    fun setDone(context: Context) {
        context.getSharedPreferences("ui_settings", Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_DONE, true).apply()
    }
}
