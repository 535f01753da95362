/*
 * Produces quiz questions and tracks the current one, either sampling from a supplied bank or
 * generating arithmetic from the ranges in difficulty. The first question is made during
 * construction. trySwap replaces it under a swap limit with a cooldown, and a correct checkAnswer
 * clears both the count and the cooldown.
 */
package com.selvario.guardianquiz

import java.util.concurrent.ThreadLocalRandom

class QuizEngine(private val difficulty: Difficulty, private val bank: List<Question> = emptyList()) {

    companion object {
        /**
         * After SWAP_LIMIT swaps, the next attempt starts a cooldown of WAIT_MS, which is 300000
         * ms.
         */
        const val SWAP_LIMIT = 5
        const val WAIT_MS = 5 * 60 * 1000L
    }

    var changeCount = 0
        private set
    var waitUntil = 0L
        private set
    var current: Question = generate()
        private set

    /**
     * Adds 1 to the last value because nextInt's upper bound is exclusive, so 1..9 yields 1
     * through 9.
     */
    private fun nextInt(range: IntRange): Int =
        ThreadLocalRandom.current().nextInt(range.first, range.last + 1)

    fun generate(): Question {
        // If a question bank is provided, sample directly from it instead of auto-generating.
        if (bank.isNotEmpty()) {
            // Bank items are copied with the fixed type label, whatever label they had.
            val q = bank[ThreadLocalRandom.current().nextInt(bank.size)]
            return Question(q.text, q.answer, "数学")
        }
        return when (ThreadLocalRandom.current().nextInt(4)) {
            0 -> {
                val a = nextInt(difficulty.addRange); val b = nextInt(difficulty.addRange)
                Question("$a + $b = ?", "${a + b}", "数学")
            }
            1 -> {
                // b is drawn from the range's lower bound up to a, so the difference is never
                // negative.
                val a = nextInt(difficulty.subRange); val b = nextInt(IntRange(difficulty.subRange.first, a))
                Question("$a - $b = ?", "${a - b}", "数学")
            }
            2 -> {
                val a = nextInt(difficulty.mulRange); val b = nextInt(difficulty.mulRange)
                Question("$a × $b = ?", "${a * b}", "数学")
            }
            else -> {
                val d = nextInt(difficulty.divRange); val q = nextInt(difficulty.divRange)
                // The dividend is built as d * q, so the division is exact; for d = 4 and q = 7
                // the text shows 28 ÷ 4 and the answer is 7.
                Question("${d * q} ÷ $d = ?", "$q", "数学")
            }
        }
    }

    /** Swap the question. Returns false if in cooldown or the swap limit was just reached. */
    fun trySwap(): Boolean {
        val now = System.currentTimeMillis()
        if (now < waitUntil) return false
        // With changeCount at 5, the sixth call sets waitUntil to now plus five minutes, resets
        // the count and returns false without changing the question.
        if (changeCount >= SWAP_LIMIT) {
            waitUntil = now + WAIT_MS
            changeCount = 0
            return false
        }
        changeCount++
        current = generate()
        return true
    }

    fun checkAnswer(input: String): Boolean {
        // Both sides are trimmed and compared ignoring case, so " 12 " matches 12.
        val ok = input.trim().equals(current.answer.trim(), ignoreCase = true)
        if (ok) { changeCount = 0; waitUntil = 0L }
        return ok
    }
}
