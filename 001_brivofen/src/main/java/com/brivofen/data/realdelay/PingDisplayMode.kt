package com.brivofen.data.realdelay

/** The measurement transport whose delays the ping display shows. */
enum class PingDisplayMode {
    /** Real delay measured through the route. */
    REAL,

    /** Used by [ModeGovernor] while any of its drop reasons holds. */
    TCP_FALLBACK,

    /**
     * ModeGovernor never picks this and switches only between REAL and TCP_FALLBACK.
     */
    TCP,
}
