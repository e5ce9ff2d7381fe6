/*
 * Schedules and cancels four wakeup alarms, each a broadcast PendingIntent identified by its own
 * action and request code. Polls take a relative delay, while the stale-data check, daily summary
 * and backup take a wall-clock time that is turned into a delay from now. Every alarm is then set
 * on the elapsed-realtime clock, so later wall-clock changes do not move it. Each kind uses a
 * fixed request code and FLAG_UPDATE_CURRENT, so scheduling it again replaces the pending alarm
 * instead of adding a second one.
 */
package pl.elbenex.mglycemia

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

import timber.log.Timber

object PollScheduler {

    private const val REQUEST_CODE = 4481
    private const val STALE_CHECK_REQUEST_CODE = 4482
    private const val DAILY_SUMMARY_REQUEST_CODE = 4483
    private const val DAILY_BACKUP_REQUEST_CODE = 4493

    fun schedulePoll(context: Context, delayMs: Long) {
        val pi = pendingIntent(context, PollWakeupReceiver.ACTION_POLL_WAKEUP, REQUEST_CODE, create = true)
            ?: return
        setWakeup(context, pi, delayMs, "poll")
    }

    fun cancel(context: Context) {
        cancel(context, PollWakeupReceiver.ACTION_POLL_WAKEUP, REQUEST_CODE)
    }

    fun scheduleStaleCheck(context: Context, atWallMs: Long) {
        val pi = pendingIntent(
            context, PollWakeupReceiver.ACTION_STALE_CHECK, STALE_CHECK_REQUEST_CODE, create = true
        ) ?: return
        // A time already in the past gives a delay of 0, so the alarm fires as soon as possible
        // instead of being skipped.
        val delay = (atWallMs - System.currentTimeMillis()).coerceAtLeast(0L)
        setWakeup(context, pi, delay, "no-data check")
    }

    fun cancelStaleCheck(context: Context) {
        cancel(context, PollWakeupReceiver.ACTION_STALE_CHECK, STALE_CHECK_REQUEST_CODE)
    }

    fun scheduleDailySummary(context: Context, atWallMs: Long) {
        val pi = pendingIntent(
            context, DailySummaryReceiver.ACTION_DAILY_SUMMARY, DAILY_SUMMARY_REQUEST_CODE, create = true
        ) ?: return
        val delay = (atWallMs - System.currentTimeMillis()).coerceAtLeast(0L)
        setWakeup(context, pi, delay, "daily summary")
    }

    fun cancelDailySummary(context: Context) {
        cancel(context, DailySummaryReceiver.ACTION_DAILY_SUMMARY, DAILY_SUMMARY_REQUEST_CODE)
    }

    fun scheduleBackup(context: Context, atWallMs: Long) {
        val pi = pendingIntent(
            context, DailyBackupReceiver.ACTION_DAILY_BACKUP, DAILY_BACKUP_REQUEST_CODE, create = true
        ) ?: return
        val delay = (atWallMs - System.currentTimeMillis()).coerceAtLeast(0L)
        setWakeup(context, pi, delay, "backup")
    }

    fun cancelBackup(context: Context) {
        cancel(context, DailyBackupReceiver.ACTION_DAILY_BACKUP, DAILY_BACKUP_REQUEST_CODE)
    }

    private fun pendingIntent(
        context: Context, action: String, requestCode: Int, create: Boolean
    ): PendingIntent? {
        // The action picks the receiver class. Both poll actions, and any other string, go to
        // PollWakeupReceiver, which ignores actions it does not handle.
        val cls = when (action) {
            DailySummaryReceiver.ACTION_DAILY_SUMMARY -> DailySummaryReceiver::class.java
            DailyBackupReceiver.ACTION_DAILY_BACKUP -> DailyBackupReceiver::class.java
            else -> PollWakeupReceiver::class.java
        }
        val intent = Intent(context, cls).apply { this.action = action }
        // With FLAG_NO_CREATE the call returns null when no matching intent exists, so cancel does
        // nothing for an alarm that was never scheduled. A match needs the same action, receiver
        // and request code, so cancel must pass the exact pair used when scheduling.
        val base = if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE
        // The receivers only read the action, so the intent does not need to be mutable.
        val flags = base or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }

    private fun cancel(context: Context, action: String, requestCode: Int) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val pi = pendingIntent(context, action, requestCode, create = false) ?: return
        am.cancel(pi)
    }

    private fun setWakeup(context: Context, pi: PendingIntent, delayMs: Long, kind: String) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // Elapsed realtime keeps counting through sleep and ignores clock changes, and the WAKEUP
        // type wakes the device when the alarm fires.
        val triggerAt = SystemClock.elapsedRealtime() + delayMs
        // A scheduling error, such as a SecurityException for exact alarms, is only logged, so the
        // caller gets no sign that the alarm was not set.
        try {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    // Android 12+: bez zgody na dokładne alarmy planujemy alarm niedokładny.
                    if (am.canScheduleExactAlarms()) {
                        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                    } else {
                        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
                    }
                else -> am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pi)
            }
            Timber.d("PollScheduler: %s za %d ms", kind, delayMs)
        } catch (e: Exception) {
            Timber.w(e, "PollScheduler: błąd planowania (%s)", kind)
        }
    }
}
