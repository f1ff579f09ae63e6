package com.brivofen.data.auth

/** Why a session ended without the user signing out. */
enum class LogoutReason {
    SESSION_REVOKED,
    SCOPED_REVOKED,
}
