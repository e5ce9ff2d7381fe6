/*
 * Decides, for each classified glucose reading, whether AlertManager posts a glucose alarm. It
 * keeps the current alarm level, the time of the last post and the snooze end, all on the
 * elapsedRealtime clock the caller passes in. A level change posts at once; the same level posts
 * again only after the repeat interval; nothing posts while snoozed; a reading in range ends the
 * episode. It holds no lock of its own: AlertManager calls it under its stateLock.
 */
package pl.elbenex.mglycemia

class GlucoseAlarmPolicy {

    enum class Level { URGENT_LOW, LOW, IN_RANGE, HIGH, URGENT_HIGH }

    private var level = Level.IN_RANGE
    private var lastPostAt: Long? = null
    private var snoozedUntil = 0L
    private var repeatIntervalMs = 5 * 60_000L

    fun setRepeatIntervalMs(ms: Long) {
        repeatIntervalMs = ms
    }

    /** Silences glucose alarms for [minutes] from [now]; returns the instant the snooze ends. */
    fun snooze(minutes: Long, now: Long): Long {
        snoozedUntil = now + minutes * 60_000L
        return snoozedUntil
    }

    fun isSnoozed(now: Long): Boolean = now < snoozedUntil

    fun currentLevel(): Level = level

    /** True when an alarm for [level] should be posted now. */
    fun evaluate(mgDl: Int, level: Level, now: Long): Boolean {
        val changed = level != this.level
        this.level = level
        if (level == Level.IN_RANGE) {
            lastPostAt = null
            return false
        }
        if (isSnoozed(now)) return false
        val last = lastPostAt
        if (!changed && last != null && now - last < repeatIntervalMs) return false
        lastPostAt = now
        return true
    }
}
