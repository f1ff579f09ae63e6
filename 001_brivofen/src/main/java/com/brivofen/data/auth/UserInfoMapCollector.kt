/*
 * Turns each emitted preference map into user info, or null when no user id is stored, then passes
 * it downstream.
 */
package com.brivofen.data.auth

import kotlinx.coroutines.flow.FlowCollector

internal class UserInfoMapCollector(
    private val downstream: FlowCollector<UserInfo?>,
    private val manager: TokenManager
) : FlowCollector<Map<String, String?>> {

    override suspend fun emit(prefs: Map<String, String?>) {
        // Only the user id decides presence, so a map holding other keys but no user_id yields
        // null.
        val userId = prefs["user_id"]
        val userInfo = userId?.let {
            UserInfo(
                userId = it,
                deviceId = prefs["device_id"],
                accountType = manager.parseAccountTypeOrNull(prefs["account_type"]),
                email = prefs["user_email"],
                googleId = prefs["user_google_id"],
                googleEmail = prefs["user_google_email"],
                createdAt = prefs["user_created_at"],
                updatedAt = prefs["user_updated_at"],
                accountNumberLast4 = prefs["account_number_last4"]
            )
        }
        // Each map leads to exactly one emission, null included, so downstream also sees the user
        // disappear.
        downstream.emit(userInfo)
    }
}
