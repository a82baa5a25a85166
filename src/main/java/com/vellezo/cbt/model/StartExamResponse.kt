/*
 * Groups an attempt, its exam, the questions, the answers and the remaining time as seconds in a
 * Double, with an optional message.
 */
package com.vellezo.cbt.model

data class StartExamResponse(
    val success: Boolean,
    val message: String? = null,
    val attempt: ExamAttempt,
    val exam: ExamData,
    val questions: List<QuestionData>,
    val answers: List<StudentAnswer>,
    val remaining_seconds: Double
)
