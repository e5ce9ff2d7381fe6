/*
 * Decides whether the UI renders in lite mode. install() reads a persisted force flag and
 * otherwise calls detect(), which gathers device facts from ActivityManager and system settings
 * and passes them to the pure shouldUseLite(). The result lives in observable Compose state, so
 * install() must run before screens read lite, and setForceLite() saves the flag and reruns
 * install().
 */
package pl.elbenex.mglycemia.ui.theme

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Wybór trybu renderowania: „lekki" na słabszych urządzeniach. Tryb wybierany
 * automatycznie, ale można go wymusić — wymuszenie trzymane w SharedPreferences
 * i czytane w install().
 */
object RenderProfile {
    private const val TAG = "MGlikemia"
    private const val PREFS = "render_profile"
    private const val KEY_FORCE_LITE = "force_lite"

    /**
     * Total RAM below this many megabytes, or a heap class below FULL_RENDER_MIN_HEAP_MB, selects
     * lite mode.
     */
    private const val FULL_RENDER_MIN_RAM_MB = 3072L
    private const val FULL_RENDER_MIN_HEAP_MB = 256

    /** Stan Compose, więc zmiana trybu od razu przebudowuje ekran. */
    var lite: Boolean by mutableStateOf(false)
        private set

    /**
     * Ustawia [lite] z zapisanego wymuszenia albo, gdy go nie ma, z auto-detekcji.
     */
    fun install(context: Context) {
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored true wins outright, while false or an absent key defers to detection, so
        // forcing can only turn lite on and never forces full rendering.
        val forced = prefs.getBoolean(KEY_FORCE_LITE, false)
        lite = if (forced) true else detect(appContext)
        Log.i(TAG, "render profile lite=$lite forced=$forced")
    }

    /** Czy wymuszono tryb lekki ręcznie (niezależnie od auto-detekcji). */
    fun isForceLite(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_FORCE_LITE, false)

    /** Zapisuje wybór trybu i od razu przelicza [lite]. */
    fun setForceLite(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_FORCE_LITE, enabled).apply()
        install(appContext)
    }

    /**
     * Auto-detekcja: zwraca true, gdy urządzenie powinno używać trybu lekkiego.
     */
    fun detect(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing ActivityManager is treated pessimistically: low-RAM true, heap 0 and RAM -1
        // each select lite on their own.
        return shouldUseLite(
            sdkInt = Build.VERSION.SDK_INT,
            lowRamDevice = am?.isLowRamDevice ?: true,
            memoryClass = am?.memoryClass ?: 0,
            totalRamMb = am?.let { readTotalRamMb(it) } ?: -1L,
            animationsDisabled = animationsDisabled(context),
        )
    }

    private fun readTotalRamMb(am: ActivityManager): Long = try {
        val info = ActivityManager.MemoryInfo()
        am.getMemoryInfo(info)
        // totalMem is in bytes, so integer division gives whole megabytes, e.g. 4_294_967_296
        // bytes becomes 4096 MB.
        info.totalMem / 1_048_576L
    } catch (_: RuntimeException) {
        -1L
    }

    /**
     * Skala animatora równa zeru oznacza, że systemowe animacje są wyłączone.
     */
    private fun animationsDisabled(context: Context): Boolean = try {
        (Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f)
    } catch (_: RuntimeException) {
        // An unreadable setting counts as animations enabled, so this input alone does not force
        // lite.
        false
    }

    internal fun shouldUseLite(
        sdkInt: Int,
        lowRamDevice: Boolean,
        memoryClass: Int,
        totalRamMb: Long,
        animationsDisabled: Boolean,
    ): Boolean {
        // Any single condition selects lite. For example, SDK 33, not low-RAM, heap 512 and RAM
        // 2800 gives lite because 2800 < 3072, while the same device with 6000 MB renders in full.
        return animationsDisabled ||
            sdkInt <= Build.VERSION_CODES.N_MR1 ||
            lowRamDevice ||
            memoryClass < FULL_RENDER_MIN_HEAP_MB ||
            totalRamMb <= 0 ||
            totalRamMb < FULL_RENDER_MIN_RAM_MB
    }
}
