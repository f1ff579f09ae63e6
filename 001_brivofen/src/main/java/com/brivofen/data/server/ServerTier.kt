package com.brivofen.data.server

/**
 * Server access tier; [wireValue] is its string form:
 *  - `free`
 *  - `premium`
 *  - `whitelist`
 */
enum class ServerTier(val wireValue: String) {
    /**
     * The wire values are lowercase, matching the lowercased input that parseServerTier compares.
     */
    FREE("free"),
    PREMIUM("premium"),
    WHITELIST("whitelist");
}
