package com.brivofen.data.auth

/**
 * Only userId is required; every other field may be null when unknown.
 */
data class UserInfo(
    val userId: String,
    val deviceId: String?,
    val accountType: AccountType?,
    val email: String?,
    val googleId: String?,
    val googleEmail: String?,
    val createdAt: String?,
    val updatedAt: String?,
    // Account number is OPTIONAL — only its last 4 digits are kept.
    val accountNumberLast4: String? = null
)
