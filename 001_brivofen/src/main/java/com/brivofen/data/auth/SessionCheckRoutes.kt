package com.brivofen.data.auth

/**
 * Auth APIs used for the session check, with an optional tunnel-bypassing one.
 */
class SessionCheckRoutes(
    val api: AuthApi,
    val tunnelBypass: AuthApi? = null,
)
