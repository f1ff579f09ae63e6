/*
 * Bundles login state as a StateFlow, a Flow of session changes, and a suspending user-id lookup
 * that may return null.
 */
package com.brivofen.data.whitelist

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

internal class WhitelistQuotaSession(
    val isLoggedIn: StateFlow<Boolean>,
    val sessionLifecycle: Flow<Boolean>,
    val currentUserId: suspend () -> String?,
)
