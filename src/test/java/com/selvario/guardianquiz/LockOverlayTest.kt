/*
 * Checks the lock overlay as a child meets it: answering, the swap limit, parent unlock, the Back
 * key, and the keyboard for each kind of question. The server holds a two-question math bank for
 * the default tier and a two-word bank for the English tier, and each test opens the overlay
 * through startTestLock.
 */
package com.selvario.guardianquiz

import android.text.InputType
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockOverlayTest {
    private val bank = mapOf("1 + 1 = ?" to "2", "2 + 2 = ?" to "4")
    private val words = mapOf("“猫”用英语怎么说？" to "cat", "“书”用英语怎么说？" to "book")
    /**
     * Each bank body puts a question and its answer on alternate lines.
     */
    private val server = TestServer(mutableMapOf(
        "1-2年级普通" to bank.entries.joinToString("\n") { "${it.key}\n${it.value}" },
        "英语单词" to words.entries.joinToString("\n") { "${it.key}\n${it.value}" }))
    /**
     * This is launched while the fields are built, after the server exists, so the default tier's
     * bank is cached before any test body runs.
     */
    private val controller = launch()
    private val main = controller.get()

    @Before fun grant() {
        Prefs.setPassword(main, "123456")
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After fun stop() = server.close()

    private fun show(): LockOverlayView {
        main.call("startTestLock")
        return overlay()!!
    }

    /**
     * Only shown views count, so the parent panel's texts are absent until that panel is opened.
     */
    private fun LockOverlayView.texts() = all<TextView>().filter { it.isShown }.map { it.text.toString() }

    @Test fun aRightAnswerUnlocksAndCountsSolved() {
        val lock = show()
        assertTrue(lock.texts().any { it in bank })
        lock.answer("")
        assertTrue("请先输入答案" in lock.texts())
        lock.answer("999")
        assertTrue("不对哦，再想想～" in lock.texts())
        assertEquals("", lock.all<EditText>().first().text.toString())
        lock.answer(lock.rightAnswer(bank))
        assertTrue("答对啦！继续玩吧" in lock.texts())
        assertNotNull(overlay())
        // The success message stays up at first; the overlay leaves within 700 ms of looper time.
        idle(Duration.ofMillis(700))
        assertNull(overlay())
        // The new solved count shows on the screen after a pause and resume.
        controller.pause().resume()
        assertEquals("1", main.text(R.id.statSolved))
    }

    @Test fun withNoBankCachedEachDifficultyGeneratesAnswerableQuestions() {
        for (tier in listOf(R.id.tier2, R.id.tier4, R.id.tier6)) {
            main.findViewById<RadioButton>(tier).performClick()
            // The server has no bank for these tiers, so each download fails and the questions are
            // generated from the tier's Difficulty.
            waitFor { main.text(R.id.quizStatus).startsWith("更新失败") }
            repeat(5) {
                val lock = show()
                lock.answer(lock.rightAnswer())
                assertTrue("答对啦！继续玩吧" in lock.texts())
                // This lets the overlay close before the next show, which does nothing while an
                // overlay is still up.
                idle(Duration.ofMillis(700))
            }
        }
        // Three tiers times five right answers each gives 15.
        assertEquals(15, Prefs.getStat(main, "solved"))
    }

    @Test fun sixSwapsStartTheFiveMinuteWait() {
        val lock = show()
        // The first question plus five swaps makes the sixth question. The sixth swap is refused
        // and starts a 300-second wait.
        repeat(5) { lock.click("换一题") }
        assertTrue("第 6 题" in lock.texts())
        lock.click("换一题")
        val swap = lock.all<Button>().first { it.text.startsWith("等待") }
        assertEquals("等待 300 秒", swap.text)
        assertFalse(swap.isEnabled)
        idle(Duration.ofSeconds(301))
        assertEquals("换一题", swap.text)
        assertTrue(swap.isEnabled)
    }

    @Test fun theParentPasswordUnlocksAndCountsParent() {
        val lock = show()
        lock.click("家长解锁")
        // Index 1 is the parent password field. A five-digit password and a wrong six-digit one
        // get the same message.
        for (wrong in listOf("12345", "654321")) {
            lock.all<EditText>()[1].setText(wrong)
            lock.click("确认")
            assertTrue("密码错误或长度不为 6 位" in lock.texts())
        }
        lock.click("返回题目")
        assertTrue(lock.texts().any { it in bank })
        assertFalse("请输入 6 位数字密码" in lock.texts())
        lock.click("家长解锁")
        lock.all<EditText>()[1].setText("123456")
        lock.click("确认")
        // A parent unlock closes the overlay at once, with no delay after the answer.
        assertNull(overlay())
        assertEquals(1, Prefs.getStat(main, "parent"))
    }

    @Test fun backDoesNotCloseTheOverlay() {
        val lock = show()
        // dispatchKeyEvent returns true for both the down and up of Back, so the overlay consumes
        // the key.
        assertTrue(lock.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(lock.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        idle()
        assertNotNull(overlay())
    }

    @Test fun numberAndWordAnswersGetTheirKeyboardAndTag() {
        val input = { lock: LockOverlayView -> lock.all<EditText>().first().inputType and InputType.TYPE_MASK_CLASS }
        var lock = show()
        assertEquals(InputType.TYPE_CLASS_NUMBER, input(lock))
        assertTrue("数学" in lock.texts())
        lock.click("家长解锁")
        lock.all<EditText>()[1].setText("123456")
        lock.click("确认")

        main.findViewById<RadioButton>(R.id.tier8).performClick()
        waitFor { main.text(R.id.quizStatus) == "已缓存 2 题" }
        lock = show()
        assertEquals(InputType.TYPE_CLASS_TEXT, input(lock))
        assertTrue("英语" in lock.texts())
        // Upper case is still accepted, because answers are compared trimmed and without regard to
        // case.
        lock.answer(lock.rightAnswer(words).uppercase())
        assertTrue("答对啦！继续玩吧" in lock.texts())
    }
}
