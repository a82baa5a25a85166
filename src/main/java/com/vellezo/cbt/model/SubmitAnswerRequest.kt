package com.vellezo.cbt.model

/**
 * The body of one answer: the chosen option for one question.
 */
data class SubmitAnswerRequest(
    val question_id: Int,
    val option_id: Int
)
