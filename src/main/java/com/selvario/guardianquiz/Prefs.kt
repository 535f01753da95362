/*
 * Persists the app's settings and state in one private SharedPreferences file: a salted password
 * hash, the lock interval, difficulty, quiz tier, the guardian flag, the next lock time, a random
 * device id and per-day counters. Every accessor reopens the file through sp, and every write goes
 * through apply. setPassword calls ensureSalt first, so a hash is never stored without its salt.
 */
package com.selvario.guardianquiz

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object Prefs {

    private const val FILE = "guardian_prefs"
    private const val KEY_HASH = "pw_hash"
    private const val KEY_SALT = "pw_salt"
    private const val KEY_INTERVAL = "interval_min"
    private const val KEY_DIFF = "difficulty"
    private const val KEY_RUNNING = "guardian_running"
    private const val KEY_NEXT_LOCK = "next_lock_at"
    private const val KEY_AUTOSTART_GUIDED = "autostart_guided"
    private const val KEY_QUIZ_TIER = "quiz_tier"
    private const val KEY_DEVICE_ID = "device_id"

    private fun sp(ctx: Context) =
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // --- Password storage: salted SHA-256. Plain text never stored.
    fun sha256Hex(salt: String, plain: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest((salt + plain).toByteArray())
        // The salt is prepended to the plain text, and each of the 32 digest bytes becomes two
        // lowercase hex digits, giving a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Builds the salt only once, from a random int followed by the nanosecond clock, and reuses it
     * afterwards, so a changed password keeps the same salt.
     */
    private fun ensureSalt(ctx: Context): String {
        val s = sp(ctx)
        var salt = s.getString(KEY_SALT, null)
        if (salt == null) {
            salt = SecureRandom().nextInt().toString() + System.nanoTime().toString()
            s.edit().putString(KEY_SALT, salt).apply()
        }
        return salt
    }

    fun isPasswordSet(ctx: Context): Boolean = sp(ctx).contains(KEY_HASH)

    fun setPassword(ctx: Context, plain: String) {
        val salt = ensureSalt(ctx)
        sp(ctx).edit().putString(KEY_HASH, sha256Hex(salt, plain)).apply()
    }

    fun verifyPassword(ctx: Context, plain: String): Boolean {
        val s = sp(ctx)
        // Returns false when either the hash or the salt is missing, so an unset password never
        // verifies.
        val hash = s.getString(KEY_HASH, null) ?: return false
        val salt = s.getString(KEY_SALT, null) ?: return false
        return sha256Hex(salt, plain) == hash
    }

    // --- Scheduling / settings
    fun getIntervalMin(ctx: Context): Int = sp(ctx).getInt(KEY_INTERVAL, 15)
    /**
     * Values are clamped, so 0 is stored as 1 and 500 as 180; with nothing stored, the getter
     * returns 15.
     */
    fun setIntervalMin(ctx: Context, v: Int) = sp(ctx).edit().putInt(KEY_INTERVAL, v.coerceIn(1, 180)).apply()

    /**
     * Falls back to LOW both when the key is absent and when a null string comes back.
     */
    fun getDifficulty(ctx: Context): String = sp(ctx).getString(KEY_DIFF, "LOW") ?: "LOW"
    fun setDifficulty(ctx: Context, d: String) = sp(ctx).edit().putString(KEY_DIFF, d).apply()

    fun getGuardianRunning(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_RUNNING, false)
    fun setGuardianRunning(ctx: Context, b: Boolean) = sp(ctx).edit().putBoolean(KEY_RUNNING, b).apply()

    fun getNextLockAt(ctx: Context): Long = sp(ctx).getLong(KEY_NEXT_LOCK, 0L)
    fun setNextLockAt(ctx: Context, t: Long) = sp(ctx).edit().putLong(KEY_NEXT_LOCK, t).apply()

    /**
     * Whether the autostart guidance has been completed.
     */
    fun getAutostartGuided(ctx: Context): Boolean = sp(ctx).getBoolean(KEY_AUTOSTART_GUIDED, false)
    fun setAutostartGuided(ctx: Context, b: Boolean) = sp(ctx).edit().putBoolean(KEY_AUTOSTART_GUIDED, b).apply()

    fun getQuizTier(ctx: Context): String = sp(ctx).getString(KEY_QUIZ_TIER, "1-2年纪普通") ?: "1-2年纪普通"
    fun setQuizTier(ctx: Context, t: String) = sp(ctx).edit().putString(KEY_QUIZ_TIER, t).apply()

    // --- Device id (stable random, never a real IMEI)
    fun deviceId(ctx: Context): String {
        val s = sp(ctx)
        var id = s.getString(KEY_DEVICE_ID, null)
        // Generated on first use and persisted, so later calls return the same UUID.
        if (id == null) {
            id = UUID.randomUUID().toString()
            s.edit().putString(KEY_DEVICE_ID, id).apply()
        }
        return id
    }

    // --- Daily stats (keyed by yyyy-MM-dd)
    private fun dayKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    fun bumpStat(ctx: Context, which: String) {
        val s = sp(ctx)
        // Keys combine today's date with the given name, so each day starts from 0 and earlier
        // days' keys stay in the file; the date uses Locale.US digits and the default time zone.
        val k = "stat_${dayKey()}_$which"
        s.edit().putInt(k, s.getInt(k, 0) + 1).apply()
    }

    /**
     * Reads only the current day's counter, giving 0 before the first bump that day.
     */
    fun getStat(ctx: Context, which: String): Int = sp(ctx).getInt("stat_${dayKey()}_$which", 0)
}
