/*
 * Holds a subject, identified by its id and carrying a name.
 */
package com.vellezo.cbt.model

data class Subject(
    val id: Int,
    val name: String
)
