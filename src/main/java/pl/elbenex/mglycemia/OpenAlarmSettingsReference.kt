/*
 * Wraps a PumpDashboardActivity so that calling it with a string opens that activity's alarm
 * settings.
 */
package pl.elbenex.mglycemia

internal class OpenAlarmSettingsReference(
    private val receiver: PumpDashboardActivity,
) : (String) -> Unit {
    override fun invoke(channelId: String) {
        receiver.openAlarmSettings(channelId)
    }
}
