/*
 * Describes one exam with its duration in minutes and an optional subject, teacher and attempt.
 */
package com.vellezo.cbt.model

data class ExamData(
    val id: Int,
    val title: String,
    val duration_minutes: Int,
    val subject: Subject?,
    val teacher: Teacher?,
    val attempt: ExamAttempt?
)
