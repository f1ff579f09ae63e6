package com.brivofen.data.push

/**
 * Supplies a fresh [PushEnvironment] for each registration, and whether registering is allowed.
 */
interface PushEnvironmentSource {
    /**
     * Built for each registration; locale, offset and permission are read at that time.
     */
    suspend fun snapshot(): PushEnvironment
    val registrationAllowed: Boolean
}
