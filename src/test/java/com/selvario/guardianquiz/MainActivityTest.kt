/*
 * Exercises MainActivity's screen against a TestServer whose membership answers refuse use and
 * whose only bank holds two questions for the default tier. Tests cover the first texts, the
 * interval chips, tier choice and downloads, the parent password, the usage guide, the card
 * dialog, the membership gate, each step of starting the guardian, stopping it with the password,
 * and the test lock. Private steps that sit behind the membership check are run through call.
 */
package com.selvario.guardianquiz

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = TestServer(mutableMapOf("1-2年级普通" to "1 + 1 = ?\n2\n2 + 2 = ?\n4\n"))
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read lists the alarms pending at that moment.
     */
    private val alarms get() = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    @After fun stop() = server.close()

    @Test fun opensWithEveryViewAndTheServersAnswers() {
        val a = launch().get()
        assertEquals("已缓存 2 题", a.text(R.id.quizStatus))
        // The server answers canUse, isMember and inTrial all false, which gives this line.
        assertEquals("试用已结束 · 需开通会员", a.text(R.id.memberStatusText))
        assertEquals("开启守护", a.text(R.id.toggleBtn))
        assertEquals("未开启", a.text(R.id.statusText))
        assertEquals("15", a.text(R.id.intervalInput))
        assertEquals("0", a.text(R.id.statLock))
        val tiers = a.findViewById<RadioGroup>(R.id.diffGroup).all<RadioButton>()
        assertEquals(8, tiers.size)
        assertEquals("1-2年级普通", tiers.single { it.isChecked }.text)
    }

    @Test fun withoutTheServersTheLinesSaySo() {
        // The server is closed before launch, but the proxy settings still point at its port, so
        // both the membership check and the download fail.
        server.close()
        val a = launch().get()
        assertEquals("会员状态获取失败 · 需联网", a.text(R.id.memberStatusText))
        assertEquals("更新失败（检查地址/网络）", a.text(R.id.quizStatus))
    }

    @Test fun chipsFillTheIntervalAndShowTheSelectedOne() {
        val a = launch().get()
        a.findViewById<Button>(R.id.chip30).performClick()
        assertEquals("30", a.text(R.id.intervalInput))
        assertEquals(listOf(false, false, true, false),
            listOf(R.id.chip10, R.id.chip15, R.id.chip30, R.id.chip60).map { a.findViewById<Button>(it).isSelected })
    }

    @Test fun pickingATierSavesItsDifficultyAndDownloadsItsBank() {
        val a = launch().get()
        // Each pick stores the button's text as the tier and the level's name as the difficulty.
        // None of these tiers has a bank yet, so each download fails.
        for ((id, difficulty) in listOf(R.id.tier2 to "LOW", R.id.tier3 to "MID", R.id.tier7 to "HIGH")) {
            a.findViewById<RadioButton>(id).performClick()
            assertEquals(a.findViewById<RadioButton>(id).text, Prefs.getQuizTier(a))
            assertEquals(difficulty, Prefs.getDifficulty(a))
            waitFor { a.text(R.id.quizStatus) == "更新失败（检查地址/网络）" }
        }
        // banks is read on each request, so adding a bank under the last picked tier's name now
        // lets the download button cache its one question.
        server.banks["学霸题"] = "9 × 9 = ?\n81\n"
        a.findViewById<Button>(R.id.downloadBtn).performClick()
        waitFor { a.text(R.id.quizStatus) == "已缓存 1 题" }
    }

    @Test fun passwordIsSetAsSixDigitsAndChangedAfterTheOldOne() {
        val a = launch().get()
        a.findViewById<Button>(R.id.pwBtn).performClick()
        // enter returns the field. A non-digit input keeps the dialog open with this error.
        assertEquals("请输入 6 位数字", dialog()!!.enter("12345a").error)
        assertTrue(dialog()!!.isShowing)
        dialog()!!.enter("123456")
        assertEquals("已设置 · 请牢记", a.text(R.id.pwStatus))
        a.findViewById<Button>(R.id.pwBtn).performClick()
        assertEquals("密码错误", dialog()!!.enter("654321").error)
        // The right old password opens a second dialog, where the new one is entered.
        dialog()!!.enter("123456")
        dialog()!!.enter("654321")
        assertTrue(Prefs.verifyPassword(a, "654321"))
    }

    @Test fun usageGuideAsksForThePasswordFirst() {
        val a = launch().get()
        a.findViewById<Button>(R.id.usageBtn).performClick()
        assertTrue(ShadowToast.showedToast("请先设置 6 位家长密码"))
        // With no password set, the guide shows a toast and opens the dialog that sets one.
        dialog()!!.enter("123456")
        a.findViewById<Button>(R.id.usageBtn).performClick()
        assertEquals("密码错误", dialog()!!.enter("000000").error)
        dialog()!!.enter("123456")
        assertEquals("知道了", dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).text)
    }

    @Test fun memberDialogActivatesACardAndOpensTheShop() {
        val a = launch().get()
        a.findViewById<Button>(R.id.memberBtn).performClick()
        // An empty card is refused inside the dialog. A filled one goes to the server, whose
        // refusal arrives later as a toast, hence waitFor.
        assertEquals("请输入卡密", dialog()!!.enter("").error)
        assertTrue(dialog()!!.isShowing)
        dialog()!!.enter("ABCD-EFGH")
        waitFor { ShadowToast.showedToast("卡密无效") }
        a.findViewById<Button>(R.id.memberBtn).performClick()
        // The neutral button opens the shop page with an ACTION_VIEW intent.
        dialog()!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val shop = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, shop.action)
        assertEquals("https://shop.example/item/sample", shop.dataString)
    }

    @Test fun theMembershipGateHoldsTheGuardianAndTheTestLock() {
        val a = launch().get()
        Prefs.setPassword(a, "123456")
        ShadowSettings.setCanDrawOverlays(true)
        for (id in listOf(R.id.toggleBtn, R.id.testBtn)) {
            a.findViewById<Button>(id).performClick()
            // The gate waits for the membership answer, so its confirm dialog appears only later;
            // dismissing it leaves the guardian off and no overlay up.
            waitFor { dialog()?.isShowing == true && dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).text == "确认开通" }
            dialog()!!.dismiss()
        }
        assertFalse(Prefs.getGuardianRunning(a))
        assertNull(overlay())
    }

    @Test fun startingTheGuardianWalksEveryStep() {
        val a = launch().get()
        a.call("startGuardianFlow")
        assertTrue(ShadowToast.showedToast("请先设置 6 位家长密码"))
        Prefs.setPassword(a, "123456")
        a.call("startGuardianFlow")
        // With a password set, the first missing step is the overlay permission, asked through an
        // activity for result.
        val overlayPage = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlayPage.intent.action)
        ShadowSettings.setCanDrawOverlays(true)
        // The first pass ends on a dialog that follows the overlay page; the test dismisses it and
        // runs the flow again.
        shadowOf(a).receiveResult(overlayPage.intent, 0, null)
        assertEquals("取消", dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog()!!.dismiss()

        a.findViewById<EditText>(R.id.intervalInput).setText("500")
        // With 500 typed as the interval, this pass asks for the notification permission, and then
        // a dialog leads on to the battery settings page.
        a.call("startGuardianFlow")
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val batteryPage = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, batteryPage.intent.action)
        shadowOf(a.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(a.packageName, true)
        shadowOf(a).receiveResult(batteryPage.intent, 0, null)
        val before = ShadowSystem.currentTimeMillis()
        dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()   // 跳过 on the autostart dialog

        assertTrue(Prefs.getGuardianRunning(a) && Prefs.getAutostartGuided(a))
        // The typed 500 was saved as 180, so the flow keeps the interval at no more than 180
        // minutes.
        assertEquals("180", a.text(R.id.intervalInput))
        assertEquals(180, Prefs.getIntervalMin(a))
        // The next lock is 180 minutes after the flow finished, within one second after before.
        assertTrue(Prefs.getNextLockAt(a) - before - 180 * 60_000L in 0..1000)
        val start = shadowOf(a).nextStartedService
        assertEquals(GuardianService::class.java.name, start.component!!.className)
        assertEquals("com.selvario.guardianquiz.action.START", start.action)
        assertEquals(1, alarms.size)
        assertEquals("守护中", a.text(R.id.statusText))
        // This reads 179 or 180 depending on how the remaining time rounds, since some
        // milliseconds pass after the next lock is set.
        assertTrue(a.text(R.id.nextLockText).matches(Regex("下次弹出：约 1(79|80) 分钟后")))
    }

    @Test fun stoppingTheGuardianNeedsThePassword() {
        Prefs.setPassword(ctx, "123456")
        // These are set before launch, so the screen opens with the guardian on and one alarm
        // pending.
        Prefs.setGuardianRunning(ctx, true)
        Watchdog.schedule(ctx)
        val a = launch().get()
        a.findViewById<Button>(R.id.toggleBtn).performClick()
        assertEquals("密码错误", dialog()!!.enter("000000").error)
        assertTrue(dialog()!!.isShowing && Prefs.getGuardianRunning(a))
        dialog()!!.enter("123456")
        assertFalse(Prefs.getGuardianRunning(a))
        // The right password sends a STOP intent, cancels the watchdog alarm and restores the
        // toggle's label.
        assertEquals("com.selvario.guardianquiz.action.STOP", shadowOf(a).nextStartedService.action)
        assertTrue(alarms.isEmpty())
        assertEquals("开启守护", a.text(R.id.toggleBtn))
    }

    @Test fun testLockAsksForTheOverlayPermissionThenShowsAtOnce() {
        val a = launch().get()
        a.call("startTestLock")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivityForResult.intent.action)
        assertNull(overlay())
        ShadowSettings.setCanDrawOverlays(true)
        a.call("startTestLock")
        // The second call adds no window, because an overlay is already up.
        a.call("startTestLock")
        assertEquals(1, overlays().size)
    }
}
