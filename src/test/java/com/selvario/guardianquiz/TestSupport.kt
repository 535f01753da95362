/*
 * The app's two servers, made in the test: quiz banks that the test gives, and a membership server
 * that refuses as the stand-in in stubs/ does. The app reaches it as its HTTP proxy, so requests
 * name the absolute URL, with a tier name as raw UTF-8 bytes.
 */
package com.selvario.guardianquiz

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
import java.time.Duration
import kotlin.concurrent.thread

class TestServer(val banks: MutableMap<String, String> = mutableMapOf()) : Closeable {

    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    init {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", socket.localPort.toString())
        thread(isDaemon = true) {
            while (!socket.isClosed) runCatching { socket.accept().use { serve(it.getInputStream(), it.getOutputStream()) } }
        }
    }

    private fun serve(input: InputStream, output: OutputStream) {
        val bytes = ByteArrayOutputStream()
        while (!bytes.toString(Charsets.UTF_8).endsWith("\r\n\r\n")) bytes.write(input.read())
        val head = bytes.toString(Charsets.UTF_8)
        val length = Regex("(?i)content-length: (\\d+)").find(head)?.groupValues?.get(1)?.toInt() ?: 0
        input.readNBytes(length)
        val path = URLDecoder.decode(head.split(" ")[1].substringAfter("://").substringAfter("/"), "UTF-8")
        val (code, body) = when {
            path.startsWith("quiz/") -> banks[path.removePrefix("quiz/").removeSuffix(".txt")]?.let { 200 to it } ?: (404 to "")
            path.endsWith("/activate") -> 200 to """{"ok":false,"msg":"卡密无效"}"""
            else -> 200 to """{"registered":true,"canUse":false,"isMember":false,"inTrial":false}"""
        }
        val data = body.toByteArray(Charsets.UTF_8)
        output.write("HTTP/1.1 $code X\r\nContent-Length: ${data.size}\r\nConnection: close\r\n\r\n".toByteArray() + data)
    }

    /** Also takes down an overlay a test left up: LockOverlayManager outlives the test. */
    override fun close() {
        socket.close()
        if (overlay() != null) LockOverlayManager.notifyUnlocked()
    }
}

fun idle(time: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(time)

/** Runs the main looper until the app's background threads have posted what makes [done] true. */
fun waitFor(done: () -> Boolean) {
    repeat(200) {
        idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

/** The app as a user starts it: MainActivity from the manifest, its first download and check done. */
fun launch(): ActivityController<MainActivity> {
    val c = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitFor { c.get().text(R.id.memberStatusText).run { isNotEmpty() && this != "校验中…" } && !c.get().text(R.id.quizStatus).startsWith("更新中") }
    return c
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Runs one of MainActivity's private steps, such as the one right behind the membership check. */
fun MainActivity.call(step: String) {
    MainActivity::class.java.getDeclaredMethod(step).apply { isAccessible = true }.invoke(this)
    idle()
}

fun <T : View> View.all(type: Class<T>): List<T> =
    (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
        (if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all(type) } else emptyList())

inline fun <reified T : View> View.all(): List<T> = all(T::class.java)

fun View.click(label: String) {
    all<Button>().first { it.text == label }.performClick()
    idle()
}

/** The newest dialog, once its show listener has put the buttons' own actions in place. */
fun dialog(): AlertDialog? {
    idle()
    return ShadowDialog.getLatestDialog() as AlertDialog?
}

/** Types into the dialog's field and presses the button. */
fun AlertDialog.enter(input: String): EditText {
    val field = window!!.decorView.all<EditText>().first()
    field.setText(input)
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    idle()
    return field
}

fun overlays(): List<LockOverlayView> {
    val wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
    return Shadow.extract<ShadowWindowManagerImpl>(wm).views.filterIsInstance<LockOverlayView>()
}

fun overlay(): LockOverlayView? = overlays().firstOrNull()

/** The question on the overlay, answered from [bank] or worked out when it is generated. */
fun LockOverlayView.rightAnswer(bank: Map<String, String> = emptyMap()): String {
    val texts = all<TextView>().map { it.text.toString() }
    texts.firstOrNull { it in bank }?.let { return bank.getValue(it) }
    val (a, op, b) = texts.firstNotNullOf { Regex("^(\\d+) (.) (\\d+) = \\?$").find(it) }.destructured
    return arithmetic(a.toLong(), op, b.toLong()).toString()
}

fun arithmetic(a: Long, op: String, b: Long): Long = when (op) {
    "+" -> a + b; "-" -> a - b; "×" -> a * b; else -> a / b.also { check(a % b == 0L) }
}

fun LockOverlayView.answer(input: String) {
    all<EditText>().first().setText(input)
    click("确定")
}
