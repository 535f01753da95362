/*
 * Holds one quiz item: prompt text, expected answer string and a type label.
 */
package com.selvario.guardianquiz

data class Question(val text: String, val answer: String, val typeName: String)
