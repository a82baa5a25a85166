/*
 * Holds one answer option, tied to its question through question_id.
 */
package com.vellezo.cbt.model

data class OptionData(
    val id: Int,
    val question_id: Int,
    val option_text: String
)
