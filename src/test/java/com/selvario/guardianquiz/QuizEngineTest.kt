/*
 * Unit tests, with no Android involved, of QuizEngine and QuizRepo.parse. They cover generated
 * arithmetic for every Difficulty, sampling from a bank, the swap limit and its wait, and how a
 * bank file is split into questions.
 */
package com.selvario.guardianquiz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QuizEngineTest {

    @Test fun everyOperatorStatesItsRightAnswerAndNoDifferenceIsNegative() {
        for (difficulty in Difficulty.values()) {
            val engine = QuizEngine(difficulty)
            val seen = mutableSetOf<String>()
            repeat(400) {
                val q = engine.generate()
                val (a, op, b) = Regex("^(\\d+) (.) (\\d+) = \\?$").find(q.text)!!.destructured
                seen += op
                // arithmetic fails its check on a quotient that is not exact, so every ÷ question
                // must divide evenly.
                assertEquals(q.text, arithmetic(a.toLong(), op, b.toLong()).toString(), q.answer)
                assertTrue(q.answer.toLong() >= 0)
            }
            // 400 draws per level must include all four operators.
            assertEquals(setOf("+", "-", "×", "÷"), seen)
        }
        assertEquals(Difficulty.LOW, Difficulty.from("no such level"))
    }

    @Test fun aBankIsSampledWholeUnderTheMathLabel() {
        val bank = listOf(Question("a", "1", "x"), Question("b", "2", "x"), Question("c", "3", "x"))
        val drawn = (1..200).map { QuizEngine(Difficulty.HIGH, bank).generate() }
        // Across 200 draws, every bank question appears and nothing else does, each with its
        // typeName replaced by the math tag.
        assertEquals(bank.map { it.copy(typeName = "数学") }.toSet(), drawn.toSet())
    }

    @Test fun fiveSwapsThenAFiveMinuteWaitThatARightAnswerClears() {
        val engine = QuizEngine(Difficulty.LOW, listOf(Question("cat?", " Cat ", "数学")))
        repeat(5) { assertTrue(engine.trySwap()) }
        val before = System.currentTimeMillis()
        assertFalse(engine.trySwap())
        // The refused sixth swap resets the count to 0 and sets waitUntil to about now plus
        // WAIT_MS.
        assertEquals(0, engine.changeCount)
        assertTrue(engine.waitUntil - before - QuizEngine.WAIT_MS in 0..1000)
        assertFalse(engine.trySwap())
        assertFalse(engine.checkAnswer("dog"))
        // Spaces and case are ignored when checking, and a right answer sets waitUntil back to 0.
        assertTrue(engine.checkAnswer("  cAT "))
        assertEquals(0L, engine.waitUntil)
        assertTrue(engine.trySwap())
    }

    @Test fun aBankFilePairsLinesSkippingBlanksAndAnOddLastLine() {
        assertEquals(listOf(Question("1 + 1 = ?", "2", "数学"), Question("apple?", "apple", "数学")),
            QuizRepo.parse("1 + 1 = ?\n\n 2 \napple?\r\napple\nleft over\n"))
    }
}
