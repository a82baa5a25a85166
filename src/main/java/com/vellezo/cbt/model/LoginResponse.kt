/*
 * Holds a login outcome, where errors maps each key to its messages and defaults to null.
 */
package com.vellezo.cbt.model

data class LoginResponse(
    val success: Boolean,
    val user: User?,
    val errors: Map<String, List<String>>? = null
)
