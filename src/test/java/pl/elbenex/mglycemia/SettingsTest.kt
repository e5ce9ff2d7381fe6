/*
 * The Settings tab as a user drives it: unit and limits, the preference switches and numbers, role,
 * language, theme and sensor model, each still there after recreation and a process restart; the
 * About links.
 */
package pl.elbenex.mglycemia

import android.content.Intent
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.elbenex.mglycemia.core.domain.model.SensorModel
import pl.elbenex.mglycemia.ui.components.AppTab
import pl.elbenex.mglycemia.ui.theme.ThemePrefs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class SettingsTest {
    /**
     * Reads the application through StartUi on every use, and app.controller is fetched anew each
     * time. After StartUi.restartProcess this reaches the new controller rather than one captured
     * earlier.
     */
    private val app get() = StartUi.app
    private fun str(id: Int) = StartUi.str(id)

    /**
     * Night mode and application locales are process-wide AppCompatDelegate state. The preference
     * test sets dark mode and Polish, so both are reset here, next to closing the windows, to keep
     * them out of later tests.
     */
    @After
    fun close() {
        StartUi.close()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    /**
     * Launches with the risk notice accepted and onboarding done, so the dashboard opens directly,
     * then taps the Settings tab. It returns the ActivityController so tests can recreate the
     * activity.
     */
    private fun settings() = StartUi.launch().also { StartUi.tab(AppTab.SETTINGS) }

    /**
     * 4.4 is the low limit of 79 mg/dL as shown in mmol/L; mmol must also still be the selected
     * unit.
     */
    private fun assertMmolAndLow() {
        assertTrue(StartUi.selected(str(R.string.unit_mmol)))
        assertTrue(Screen.texts().contains("4.4"))
    }

    @Test
    fun mmolAndLowLimitStayShownAfterRecreationAndProcessRestart() {
        val activity = settings()
        StartUi.press(str(R.string.unit_mmol))
        // The limits are shown again in mmol/L: 70 mg/dL is 3.9.
        assertTrue(Screen.texts().contains("3.9"))

        // A low limit above the high one (10.0 mmol/L) is refused and nothing is stored.
        StartUi.type(str(R.string.zone_low), "12")
        // The save is refused, so the controller keeps its low limit of 70 mg/dL and the error
        // text is on screen.
        StartUi.press(str(R.string.btn_save_thresholds))
        assertTrue(Screen.texts().contains(str(R.string.thresholds_order_error)))
        assertEquals(70, app.controller.state.value.thresholds.low)

        StartUi.type(str(R.string.zone_low), "4.4")
        StartUi.press(str(R.string.btn_save_thresholds))
        // The typed mmol value is stored in mg/dL: 4.4 × 18 = 79.2, kept as 79.
        assertEquals(79, app.controller.state.value.thresholds.low)
        assertMmolAndLow()

        // Recreation within the same process: the unit and limit must come back from the
        // controller state.
        activity.recreate()
        assertMmolAndLow()

        // Windows are closed first, then a new controller is built over the stored preferences
        // before the tab is opened again.
        StartUi.close()
        StartUi.restartProcess()
        settings()
        assertMmolAndLow()
        // The dashboard also labels readings with the chosen unit.
        StartUi.tab(AppTab.DASHBOARD)
        assertTrue(Screen.texts().contains(str(R.string.unit_mmol)))
    }

    @Test
    fun preferenceSettingsPersistAcrossProcessRestart() {
        val activity = settings()
        // Each switch is flipped exactly once, so every expected boolean below is the opposite of
        // that switch's starting value.
        listOf(
            R.string.alarm_silent_label, R.string.channel_predictive, R.string.channel_daily_summary,
            R.string.prediction_toggle, R.string.settings_lite_rendering, R.string.settings_experimental_sensor_tools,
            R.string.settings_diagnostics_upload, R.string.role_sharing,
        ).forEach { StartUi.toggle(str(it)) }
        StartUi.press(str(R.string.role_companion))
        StartUi.press(str(R.string.lang_pl))
        // The single save button stores these numbers together with the limits.
        mapOf(
            R.string.alarm_reservoir_label to "25", R.string.alarm_sensor_age_label to "240",
            R.string.alarm_stale_link_label to "40", R.string.alarm_repeat_label to "10",
            R.string.guardian_offline_title to "60", R.string.isf_label to "55",
        ).forEach { (label, value) -> StartUi.type(str(label), value) }
        StartUi.press(str(R.string.btn_save_thresholds))
        // The sensor model is chosen on the Pump tab, not in Settings.
        StartUi.tab(AppTab.PUMP)
        StartUi.press(str(R.string.sensor_model_simplera))

        // The theme recreates the activity in that mode, on the same tab.
        StartUi.tab(AppTab.SETTINGS)
        // Keeps the current activity so the test can check that the theme change destroyed it.
        val before = activity.get()
        StartUi.press(str(R.string.theme_dark))
        assertTrue(before.isDestroyed)
        val night = activity.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        assertEquals(Configuration.UI_MODE_NIGHT_YES, night)
        assertTrue(StartUi.selected(str(R.string.theme_dark)))

        // Order and types must match stored(), because list equality compares each element with
        // equals. For example, 25.0 (Double) and 40L (Long) would not equal 25 or 40 as Int.
        val expected = listOf(
            true, false, true, true, true, true, false, false, PumpController.AppRole.FAMILY_COMPANION, "pl",
            25.0, 240.0, 40L, 10L, 60L, 55.0, SensorModel.SIMPLERA_SYNC,
        )
        // A function rather than a value, so that after restartProcess it reads the new
        // controller's state, rebuilt from preferences.
        fun stored() = app.controller.state.value.run {
            listOf(
                silentAlerts, predictiveAlerts, dailySummaryEnabled, predictionEnabled, forceLiteRendering,
                experimentalSensorTools, diagnosticsUpload, shareReadings, appRole, languageTag,
                reservoirThresholdIu, sensorMaxAgeHours, staleLinkMinutes, alertRepeatMinutes,
                offlineWarningMinutes, insulinSensitivity, sensorModel,
            )
        }
        assertEquals(expected, stored())
        StartUi.close()
        StartUi.restartProcess()
        assertEquals(expected, stored())
        // restartProcess resets night mode to follow-system before app.onCreate, so MODE_NIGHT_YES
        // here can only have been re-applied from the stored theme.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        settings()
        assertTrue(StartUi.selected(str(R.string.theme_dark)))
        assertTrue(StartUi.selected(str(R.string.role_companion)))
        // This test never selected mmol, so the default unit is still shown.
        assertFalse(StartUi.selected(str(R.string.unit_mmol)))
        assertEquals(ThemePrefs.MODE_DARK, ThemePrefs.get(app))
    }

    @Test
    fun aboutLinksOpenTheirPagesInTheBrowser() {
        settings()
        mapOf(
            R.string.credits_link to str(R.string.credits_url),
            R.string.license_link to str(R.string.license_url),
            R.string.source_link to str(R.string.source_url),
            R.string.about_openminimed_link to "https://github.com/OpenMinimed",
        ).forEach { (label, url) ->
            StartUi.press(str(label))
            // nextStartedActivity returns and removes the oldest recorded start, so each pass
            // reads the intent its own press produced.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }
}
