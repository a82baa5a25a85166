/*
 * Holds a question record in which only id is required and every other field may be null.
 */
package com.vellezo.cbt.model

data class QuestionData(
    val id: Int,
    val question_id: Int?,
    val option_text: String? = null,
    val question_text: String? = null,
    val options: List<OptionData>? = null
)
