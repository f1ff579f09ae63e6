package com.brivofen.data.auth

/**
 * A freshly created account; tokens is null when the backend issued none, and the caller then
 * logs in with the number.
 */
data class CreatedAccount(
    val accountNumber: String,
    val tokens: TokenPair?,
    val userId: Long?,
)
