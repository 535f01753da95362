/*
 * The app's two servers, made in the test: quiz banks that the test gives, and a membership server
 * that refuses as the stand-in in stubs/ does. The app reaches it as its HTTP proxy, so requests
 * name the absolute URL, with a tier name as raw UTF-8 bytes.
 */
package com.selvario.guardianquiz

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLDecoder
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

    private fun serve(input: InputStream, output: java.io.OutputStream) {
        val head = StringBuilder()
        val bytes = java.io.ByteArrayOutputStream()
        while (!bytes.toString(Charsets.UTF_8).endsWith("\r\n\r\n")) bytes.write(input.read())
        head.append(bytes.toString(Charsets.UTF_8))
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

    override fun close() = socket.close()
}

/** Runs the main looper until the app's background threads have posted what makes [done] true. */
fun waitFor(done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}
