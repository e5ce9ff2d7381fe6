/*
 * Turns the global notification permission and the state of the alert channels into one delivery
 * problem, or null when alerts can get through. The global switch is checked first, so a muted
 * channel is reported only when notifications are on. Among several muted channels, list order
 * decides which one is reported.
 */
package pl.elbenex.mglycemia

/**
 * Czysta logika diagnozy dostarczenia alarmu — wykrywa problem blokujący alerty
 * (powiadomienia wyłączone / kanał wyciszony).
 */
object AlarmDelivery {

    enum class Problem { NOTIFICATIONS_OFF, CHANNEL_MUTED }

    /** [importance] wg [android.app.NotificationManager]: ≥ IMPORTANCE_DEFAULT (3) = kanał dostarcza alerty. */
    data class ChannelState(val id: String, val name: String, val importance: Int)

    /** Wynik: null = dostarczenie OK; problem + opis kanału blokującego (dla komunikatu). */
    data class Issue(
        val problem: Problem,
        val channelId: String? = null,
        val channelName: String? = null,
    )

    /**
     * @param notificationsEnabled `NotificationManager.areNotificationsEnabled()` — globalna zgoda.
     * @param channels stan kanałów alertów; pierwszy kanał o ważności poniżej domyślnej
     *   daje [Problem.CHANNEL_MUTED].
     */
    fun issue(
        notificationsEnabled: Boolean,
        channels: List<ChannelState>,
    ): Issue? {
        if (!notificationsEnabled) return Issue(Problem.NOTIFICATIONS_OFF)
        /**
         * A channel at importance 2 fails this check and one at 3 passes.
         */
        val muted = channels.firstOrNull { it.importance < android.app.NotificationManager.IMPORTANCE_DEFAULT }
        return if (muted != null) Issue(Problem.CHANNEL_MUTED, muted.id, muted.name) else null
    }
}
