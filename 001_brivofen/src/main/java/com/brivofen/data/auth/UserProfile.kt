package com.brivofen.data.auth

/** The signed-in user's profile as read from `api/v1/auth/me`. */
data class UserProfile(
    val uid: String,
    val email: String,
    val authProvider: String?,
    val linkedEmail: String?,
    val createdAt: String,
    val lastLogin: String,
    val accountNumberLast4: String?,
)
