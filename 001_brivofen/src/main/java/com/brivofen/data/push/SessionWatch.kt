package com.brivofen.data.push

import com.brivofen.data.network.runCatchingCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Watches session state and forwards login/logout transitions to [registrar].
 *
 * Ignores logged-out emissions until a session has been seen, so the initial
 * "logged out" state doesn't trigger a pointless onSessionEnded.
 */
internal suspend fun watchSession(registrar: PushRegistrar, isLoggedIn: Flow<Boolean>) {
    var sessionSeen = false
    // distinctUntilChanged stops repeated true emissions from calling onSessionStarted twice
    // within one session.
    isLoggedIn.distinctUntilChanged().collect { loggedIn ->
        runCatchingCancellable {
            if (loggedIn) {
                // Set before onSessionStarted, so even if starting fails, the next logout still
                // calls onSessionEnded.
                sessionSeen = true
                registrar.onSessionStarted()
            } else if (sessionSeen) {
                registrar.onSessionEnded()
            }
        }.onFailure { registrar.warn("session transition (loggedIn=$loggedIn) failed: ${it.message}") }
    }
}
