package pl.elbenex.mglycemia

import android.app.Application

import pl.elbenex.mglycemia.ui.theme.ThemePrefs
import timber.log.Timber

class PumpApp : Application() {
    val controller: PumpController by lazy { PumpController(this) }

    override fun onCreate() {
        super.onCreate()
        if (BuildConfig.DEBUG) {
            Timber.plant(Timber.DebugTree())
        }
        // The stored theme mode holds process-wide, for the AppCompat views and dialogs too.
        ThemePrefs.apply(this)
        // Auto-reconnect to a previously-paired device on launch
        if (controller.isPaired() && controller.getAppRole() == PumpController.AppRole.PRIMARY_PUMP) {
            controller.reconnect()
        }
    }
}
