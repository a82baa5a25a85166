/*
 * Holds one attempt's id, status text, and a score that may be null.
 */
package com.vellezo.cbt.model

data class ExamAttempt(
    val id: Int,
    val status: String,
    val score: Double?
)
