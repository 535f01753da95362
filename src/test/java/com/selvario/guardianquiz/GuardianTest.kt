/*
 * Runs GuardianService and Watchdog under Robolectric, moving time by idling the main looper. One
 * test starts the guardian from MainActivity, sees two locks one interval apart and stops it with
 * the password. The other fires the watchdog alarm and a boot broadcast, first with the guardian
 * flag on and then with it off.
 */
package com.selvario.guardianquiz

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.widget.Button
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GuardianTest {
    private val server = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    @After fun stop() = server.close()

    @Test fun theServiceLocksWhenTheTimeComesAndAgainAfterTheInterval() {
        val a = launch().get()
        Prefs.setPassword(a, "123456")
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        // With the password, overlay permission, battery exemption and autostart guidance all set
        // beforehand, startGuardianFlow runs straight through to starting the service.
        Prefs.setAutostartGuided(a, true)
        a.call("startGuardianFlow")
        // Robolectric only records the start intent, so it is handed to a service instance built
        // here; the STOP intent later goes the same way.
        val service = Robolectric.buildService(GuardianService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(GuardianService.isRunning)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        assertEquals(1, alarms.scheduledAlarms.size)

        idle(Duration.ofMinutes(14))
        assertNull(overlay())
        // The interval is the default 15 minutes, so 14 minutes shows nothing, and one more minute
        // lets the once-a-second poll reach the lock time.
        idle(Duration.ofMinutes(1))
        val lock = overlay()!!
        assertEquals(1, Prefs.getStat(a, "lock"))
        lock.answer(lock.rightAnswer())
        idle(Duration.ofMillis(700))
        assertNull(overlay())
        // The next lock is set at the unlock, up to 700 ms ago, so it falls just before now plus
        // 15 minutes; an unlock 700 ms ago gives a difference of -700.
        assertTrue(Prefs.getNextLockAt(a) - ShadowSystem.currentTimeMillis() - 15 * 60_000L in -1000..0)
        idle(Duration.ofMinutes(15))
        assertEquals(2, Prefs.getStat(a, "lock"))

        a.findViewById<Button>(R.id.toggleBtn).performClick()
        dialog()!!.enter("123456")
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        assertFalse(GuardianService.isRunning)
    }

    @Test fun theWatchdogKeepsTheGuardianAliveOnlyWhileTheFlagIsOn() {
        Prefs.setGuardianRunning(app, true)
        Watchdog.schedule(app)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()
        assertEquals("com.selvario.guardianquiz.action.START", shadowOf(app).nextStartedService.action)
        assertEquals(1, alarms.scheduledAlarms.size)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // nextStartedService takes the intent it returns, so each check sees only the starts made
        // since the last one.
        assertEquals(GuardianService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        Prefs.setGuardianRunning(app, false)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(shadowOf(app).nextStartedService)
    }
}
