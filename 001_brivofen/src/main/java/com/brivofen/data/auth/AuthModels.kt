/*
 * Maps server values into app models. A null tier or any text other than a case-insensitive
 * "premium" gives Free.
 */
package com.brivofen.data.auth

import com.brivofen.data.subscription.Tier

fun tierFromString(value: String?): Tier =
    if (value.equals("premium", ignoreCase = true)) Tier.Premium else Tier.Free

fun MeData.toUserProfile(): UserProfile =
    UserProfile(
        uid = userId.toString(),
        email = email ?: "",
        authProvider = authProvider,
        linkedEmail = if (authProvider == "google") email else null,
        createdAt = createdAt ?: "",
        lastLogin = lastLogin ?: createdAt ?: "",
        accountNumberLast4 = accountNumberLast4,
    )
