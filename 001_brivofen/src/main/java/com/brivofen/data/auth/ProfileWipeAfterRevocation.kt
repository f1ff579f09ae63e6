/*
 * Removes the token manager's stored profile, capturing any thrown failure in the returned Result
 * instead of letting it propagate.
 */
package com.brivofen.data.auth

import kotlinx.coroutines.CoroutineScope

/**
 * Wipes locally cached profile data after account revocation.
 */
internal class ProfileWipeAfterRevocation(
    private val manager: TokenManager
) {

    suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        val result = runCatching {
            manager.removeProfileLocked()
        }
        // A failure is only printed here, and the caller still receives it in the Result.
        result.exceptionOrNull()?.let { e ->
            println("W/TokenManager: profile wipe after a revocation failed: ${e.message}")
        }
        return result
    }
}
