package com.vellezo.cbt.model

/**
 * The logged-in student; name is shown, username is the account name.
 */
data class User(
    val name: String?,
    val username: String?
)
