/*
 * Keeps per-tier question banks as text files under the app's files directory; download fills them
 * and load reads them back, both going through parse.
 */
package com.selvario.guardianquiz

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Online question bank. The backend returns plain text,
 * two lines per question: line N is the question, line N+1 is its answer.
 *
 * GET {BASE_URL}/{tier}.txt
 *
 * The fetched file is cached locally so the app still works with no network.
 */
object QuizRepo {

    const val BASE_URL = "http://quiz-bank.example:8/quiz"

    private const val DIR = "quiz_bank"

    /**
     * Creates the directory on first use, and the tier string is used directly as the file name.
     */
    private fun cacheFile(ctx: Context, tier: String): File {
        val dir = File(ctx.filesDir, DIR)
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "$tier.txt")
    }

    /** Parse "line1 question / line2 answer" pairs. */
    fun parse(text: String): List<Question> {
        // Blank lines are dropped before pairing, so a stray empty line does not shift questions
        // against answers; an odd last line is ignored, so three lines give one question.
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val out = mutableListOf<Question>()
        var i = 0
        while (i + 1 < lines.size) {
            out.add(Question(lines[i], lines[i + 1], "数学"))
            i += 2
        }
        return out
    }

    fun load(ctx: Context, tier: String): List<Question> {
        val f = cacheFile(ctx, tier)
        // A tier that was never downloaded yields an empty list rather than an error.
        if (!f.exists()) return emptyList()
        return parse(f.readText(Charsets.UTF_8))
    }

    /** Blocking fetch into cache. Run on a background thread. */
    fun download(ctx: Context, tier: String): Boolean {
        return try {
            val url = URL("$BASE_URL/$tier.txt")
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            try {
                // Non-200 responses, bodies that parse to no questions and any exception all
                // return false and leave the existing cache untouched; the finally block still
                // disconnects on the early returns.
                if (conn.responseCode != 200) return false
                val body = conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                if (parse(body).isEmpty()) return false
                cacheFile(ctx, tier).writeText(body, Charsets.UTF_8)
                true
            } finally {
                conn.disconnect()
            }
        } catch (e: Exception) {
            false
        }
    }

    /** Remote filename for a tier. */
    fun fileName(tier: String): String = "$tier.txt"
}
