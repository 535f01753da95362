/*
 * Keeps the alarm chain alive while the guardian flag is set, and starts GuardianService when
 * GuardianService.isRunning is false.
 */
package com.selvario.guardianquiz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Watchdog wakeup:
 *  - if the guardian flag is OFF -> cancel itself and stop rescheduling;
 *  - if the flag is ON -> re-arm the next alarm and ensure the foreground
 *    GuardianService is running (start it if it was killed).
 */
class WatchdogReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val ctx = context.applicationContext
        // When the flag is off, no new alarm is set, which ends the chain.
        if (!Prefs.getGuardianRunning(ctx)) {
            Watchdog.cancel(ctx)
            return
        }
        // Re-arming comes before the start attempt, so the chain continues even when starting the
        // service throws.
        Watchdog.schedule(ctx)
        if (!GuardianService.isRunning) {
            val start = Intent(ctx, GuardianService::class.java).setAction("com.selvario.guardianquiz.action.START")
            try {
                ctx.startForegroundService(start)
            } catch (_: Exception) {
                // best effort
            }
        }
    }
}
