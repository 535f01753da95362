/*
 * The app's start under Robolectric, its host here; not part of the test run (see README). It opens
 * MainActivity from the manifest, lets the membership check and the bank download finish, prints
 * the screen's texts and saves target/screenshot.png. The servers are reached through the proxy
 * settings given on the command line.
 */
package com.selvario.guardianquiz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test fun start() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val text = { id: Int -> a.findViewById<TextView>(id).text.toString() }
        waitFor { !text(R.id.quizStatus).startsWith("更新中") && text(R.id.memberStatusText).isNotEmpty() }
        println("状态: ${text(R.id.statusText)} / ${text(R.id.nextLockText)}")
        println("题库: ${text(R.id.quizStatus)}")
        println("会员: ${text(R.id.memberStatusText)}")
        println("今日: 答对 ${text(R.id.statSolved)} · 家长解锁 ${text(R.id.statParent)} · 弹出 ${text(R.id.statLock)}")
        val root = a.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screenshot.png")
    }
}
