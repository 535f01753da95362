package com.selvario.guardianquiz

import android.widget.RadioGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = TestServer(mutableMapOf("1-2年级普通" to "1 + 1 = ?\n2\n2 + 2 = ?\n4\n"))

    @After fun stop() = server.close()

    @Test fun opensWithEveryView() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val text = { id: Int -> a.findViewById<TextView>(id).text.toString() }
        waitFor { text(R.id.quizStatus) == "已缓存 2 题" && text(R.id.memberStatusText) == "试用已结束 · 需开通会员" }
        assertEquals("开启守护", text(R.id.toggleBtn))
        assertEquals("15", text(R.id.intervalInput))
        assertEquals(8, a.findViewById<RadioGroup>(R.id.diffGroup).childCount)
    }
}
