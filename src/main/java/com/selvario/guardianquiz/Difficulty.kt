/*
 * The three arithmetic levels that MainActivity derives from the quiz tier and Prefs stores by
 * name: LOW for grades 1-2, MID for grades 3-4, HIGH for the rest. QuizEngine draws its operands
 * from these ranges when no question bank is cached.
 */
package com.selvario.guardianquiz

enum class Difficulty(
    val addRange: IntRange,
    val subRange: IntRange,
    val mulRange: IntRange,
    val divRange: IntRange,
) {
    LOW(1..20, 1..20, 1..9, 1..9),
    MID(10..500, 10..500, 2..20, 2..12),
    HIGH(100..9999, 100..9999, 10..99, 2..30);

    companion object {
        /** A stored name that matches no level gives LOW, as Prefs does for a missing value. */
        fun from(name: String): Difficulty = values().firstOrNull { it.name == name } ?: LOW
    }
}
