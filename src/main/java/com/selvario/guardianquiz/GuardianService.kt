/*
 * The guardian's foreground service. START (or a restart by the system) puts it in the
 * foreground and waits for Prefs.getNextLockAt; when that time comes with the guardian flag on, it
 * shows the lock overlay and counts a "lock". After the unlock the next lock is the interval later
 * and the wait starts again. STOP cancels the wait and stops the service.
 */
package com.selvario.guardianquiz

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class GuardianService : Service() {

    companion object {
        /** True only between the service's start and its destruction; WatchdogReceiver reads it. */
        @Volatile
        var isRunning = false
            private set

        private const val CHANNEL = "guardian"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "com.selvario.guardianquiz.action.STOP"
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Checks the wall clock every second, so time spent asleep still counts toward the lock. It
     * ends once the guardian flag is off.
     */
    private val waiter = object : Runnable {
        override fun run() {
            val ctx = this@GuardianService
            if (!Prefs.getGuardianRunning(ctx)) return
            if (System.currentTimeMillis() < Prefs.getNextLockAt(ctx)) handler.postDelayed(this, 1000) else lock()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handler.removeCallbacks(waiter)
        if (intent?.action == ACTION_STOP) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "答题守护", NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setContentTitle("答题守护运行中")
            .setOngoing(true)
            .build())
        isRunning = true
        handler.post(waiter)
        return START_STICKY
    }

    private fun lock() {
        LockOverlayManager.attach(applicationContext)
        LockOverlayManager.setOnUnlocked {
            Prefs.setNextLockAt(this, System.currentTimeMillis() + Prefs.getIntervalMin(this) * 60_000L)
            handler.post(waiter)
        }
        LockOverlayManager.show()
        Prefs.bumpStat(this, "lock")
    }

    override fun onDestroy() {
        handler.removeCallbacks(waiter)
        isRunning = false
        super.onDestroy()
    }
}
