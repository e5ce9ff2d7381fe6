/*
 * Robolectric test that resource ids stay pinned and the low-alert channel gets its name from the
 * built strings.
 */
package pl.elbenex.mglycemia

import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resource build: pinned ids keep their values and the app's own code resolves new names. */
@RunWith(RobolectricTestRunner::class)
class BuildTest {

    @Test
    fun alertChannelsTakeTheirNamesFromTheBuiltResources() {
        val context: Context = RuntimeEnvironment.getApplication()
        // Pins two generated ids to fixed values.
        assertEquals(0x7f050019, R.color.accent_basal)
        assertEquals(2131755044, R.string.app_name)
        // Building AlertManager registers the channels; the lookup below depends on that.
        AlertManager(context)
        val channel = context.getSystemService(NotificationManager::class.java)
            .getNotificationChannel(AlertManager.LOW_ALERT_CHANNEL_ID)
        assertEquals(context.getString(R.string.channel_low), channel.name)
        assertEquals("Low glucose", context.getString(R.string.alert_title_low))
    }
}
