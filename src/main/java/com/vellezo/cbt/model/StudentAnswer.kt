/*
 * Holds one answer to a question, given as an option id or as text, and either may be null.
 */
package com.vellezo.cbt.model

data class StudentAnswer(
    val id: Int,
    val question_id: Int,
    val option_id: Int?,
    val answer_text: String?
)
