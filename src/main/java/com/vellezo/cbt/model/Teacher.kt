package com.vellezo.cbt.model

/**
 * Only id and name are kept, like Subject.
 */
data class Teacher(
    val id: Int,
    val name: String
)
