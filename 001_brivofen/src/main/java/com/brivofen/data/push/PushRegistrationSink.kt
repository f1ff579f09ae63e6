package com.brivofen.data.push

/**
 * An aborted sign-out after unregisterBeforeSignOut must call resumeAfterAbortedSignOut.
 */
interface PushRegistrationSink {
    /** Unregisters this device before signing out. */
    suspend fun unregisterBeforeSignOut()

    /** Resumes push handling after a sign-out was aborted. */
    fun resumeAfterAbortedSignOut()
}
