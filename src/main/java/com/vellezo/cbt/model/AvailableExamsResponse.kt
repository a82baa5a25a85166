/*
 * Holds a success flag and a list of exams that may be null.
 */
package com.vellezo.cbt.model

data class AvailableExamsResponse(
    val success: Boolean,
    val data: List<ExamData>?
)
