/*
 * Arms and cancels the one-shot alarm that wakes WatchdogReceiver, which must re-arm it on each
 * wakeup to keep the chain going.
 */
package com.selvario.guardianquiz

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * One-shot watchdog alarm (~60s), re-armed by WatchdogReceiver while the
 * guardian flag is on. Uses setAndAllowWhileIdle.
 */
object Watchdog {

    private const val REQUEST_CODE = 2001
    private const val INTERVAL_MS = 60_000L
    private const val ACTION = "com.selvario.guardianquiz.action.WATCHDOG"

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, WatchdogReceiver::class.java).setAction(ACTION)
        // The request code, target and action never change, so every call yields a matching
        // PendingIntent; a new alarm replaces the pending one, and cancel removes it.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, REQUEST_CODE, intent, flags)
    }

    fun schedule(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Wall-clock time plus 60 s, paired with RTC_WAKEUP, which wakes the device when the
            // alarm fires.
            val triggerAt = System.currentTimeMillis() + INTERVAL_MS
            // Best-effort idle-tolerant scheduling.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent(context))
        } catch (_: Exception) {
            // best effort
        }
    }

    fun cancel(context: Context) {
        try {
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Failures are swallowed here as in schedule, so callers get no signal that cancelling
            // failed.
            am.cancel(pendingIntent(context))
        } catch (_: Exception) {
            // best effort
        }
    }
}
