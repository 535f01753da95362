/*
 * Talks to the membership server: check and register a device by Prefs.deviceId, and activate a
 * purchased card code. Answers are plain JSON objects. Any failure gives null, or false with a
 * message for activate.
 */
package com.selvario.guardianquiz

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * POST {BASE_URL}/check, /register and /activate, each with the form fields device and card.
 * Times in a status are Unix seconds.
 */
object MemberApi {

    const val BASE_URL = "http://member.example:8/api"

    data class Status(
        val registered: Boolean,
        val canUse: Boolean,
        val isMember: Boolean,
        val memberExpire: Long,
        val inTrial: Boolean,
        val trialEnd: Long,
    )

    fun check(ctx: Context): Status? = status(post(ctx, "check", ""))

    fun register(ctx: Context): Status? = status(post(ctx, "register", ""))

    fun activate(ctx: Context, card: String): Pair<Boolean, String> {
        val j = post(ctx, "activate", card) ?: return false to "无法连接服务器，请检查网络"
        return j.optBoolean("ok") to j.optString("msg")
    }

    private fun status(j: JSONObject?): Status? = j?.let {
        Status(it.optBoolean("registered"), it.optBoolean("canUse"), it.optBoolean("isMember"),
            it.optLong("memberExpire"), it.optBoolean("inTrial"), it.optLong("trialEnd"))
    }

    /** Blocking; run on a background thread. Non-200 answers and any exception give null. */
    private fun post(ctx: Context, path: String, card: String): JSONObject? {
        return try {
            val conn = URL("$BASE_URL/$path").openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                val form = "device=" + URLEncoder.encode(Prefs.deviceId(ctx), "UTF-8") +
                    "&card=" + URLEncoder.encode(card, "UTF-8")
                conn.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
                if (conn.responseCode != 200) return null
                JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).readText())
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }
}
