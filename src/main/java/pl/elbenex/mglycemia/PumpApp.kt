package pl.elbenex.mglycemia

import android.app.Application

import timber.log.Timber

class PumpApp : Application() {
    val controller: PumpController by lazy { PumpController(this) }

    override fun onCreate() {
        super.onCreate()
        if (BuildConfig.DEBUG) {
            Timber.plant(Timber.DebugTree())
        }
        // Auto-reconnect to a previously-paired device on launch
        if (controller.isPaired() && controller.getAppRole() == PumpController.AppRole.PRIMARY_PUMP) {
            controller.reconnect()
        }
    }
}
